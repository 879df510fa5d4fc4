/*
 * Pager adapter that shows one tutorial page fragment per TutorialPage constant, in declaration
 * order.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import tormail.mail.ru.R;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Adding or reordering constants changes the page count and order directly.
        return TutorialPage.values().length;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment for the position yet. The
        // new fragment receives the page's string and drawable resource ids as arguments under
        // fixed keys.
        TutorialPageFragment fragment = new TutorialPageFragment();
        TutorialPage page = TutorialPage.values()[position];
        Bundle args = new Bundle();
        args.putInt("param_string", page.mStringResId);
        args.putInt("param_drawable", page.mDrawableResId);
        fragment.setArguments(args);
        return fragment;
    }

    enum TutorialPage {
        SECURITY(R.string.tutorial_security, R.drawable.tutorial_security),
        BIG_SIZE(R.string.tutorial_big_size, R.drawable.tutorial_big_size),
        MOBILE_ONLY(R.string.tutorial_mobile_only, R.drawable.tutorial_mobile_only);

        private final int mStringResId;
        private final int mDrawableResId;

        TutorialPage(int stringResId, int drawableResId) {
            mStringResId = stringResId;
            mDrawableResId = drawableResId;
        }
    }
}

/*
 * Full-screen tutorial overlay that shows an EditModeTutorialView configured from the
 * "avatar_params" argument and removes itself on the first touch.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.fragments.view.EditModeTutorialView;

import tormail.mail.ru.R;

public class EditModeTutorialFragment extends PermissionAwareFragment {
    private EditModeTutorialView tutorialView;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The fragment is removed only when the hosting activity implements
            // AvatarsTutorialListener; the touch is consumed either way, so views beneath never
            // receive it.
            if (getActivity() instanceof AvatarsTutorialListener) {
                // commitAllowingStateLoss lets the removal go through even after the activity
                // state has been saved.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(EditModeTutorialFragment.this)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                        .commitAllowingStateLoss();
            }
            return true;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_edit_mode, container, false);
        view.setOnTouchListener(touchListener);
        tutorialView = (EditModeTutorialView) view.findViewById(R.id.tutorial_view);
        tutorialView.setAvatarsParams((EditModeTutorialView.AvatarsParams) getArguments().getParcelable("avatar_params"));
        return view;
    }

    /**
     * Only takes effect once onCreateView has run; earlier calls are dropped, and the view keeps
     * the params from the arguments.
     */
    public void setAvatarsParams(EditModeTutorialView.AvatarsParams avatarsParams) {
        if (tutorialView != null) {
            tutorialView.setAvatarsParams(avatarsParams);
        }
    }
}

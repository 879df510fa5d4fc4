/*
 * First-run tutorial pager whose Next button walks through the pages and, on the last one, closes
 * the tutorial and asks the host to open the login screen. Page fragments come from
 * TutorialPagerAdapter, and an indicator view follows page changes through its own horizontal
 * layout manager.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.Message;
import ru.pelraro.fragments.view.TutorialIndicatorView;

import tormail.mail.ru.R;

public class TutorialFragment extends Fragment {

    private ViewPager viewPager;

    private TutorialPagerAdapter pagerAdapter;

    private LoginActivityCallback loginCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement LoginActivityCallback; any other context makes this cast throw
        // ClassCastException on attach.
        loginCallback = (LoginActivityCallback) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial_activity, container, false);

        ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.picture_background);

        ImageBackgroundLoader.create(getActivity(),
                backgroundImage,
                R.color.main_background_color).load();

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // Uses the child fragment manager; page fragments live as children of this one.
        pagerAdapter = new TutorialPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        TutorialIndicatorView indicatorView = (TutorialIndicatorView) rootView.findViewById(R.id.view_pager_indicator);
        indicatorView.setLayoutManager(layoutManager);
        indicatorView.setPager(viewPager);
        // The indicator is the pager's page-change listener, so it tracks swipes as well as Next
        // clicks.
        viewPager.setOnPageChangeListener(indicatorView);

        rootView.findViewById(R.id.next).setOnClickListener(nextClickListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example with 3 pages: Next on pages 0 and 1 advances; on page 2, the last index, the
            // tutorial is popped off the back stack and the login screen is requested.
            if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                getFragmentManager().popBackStack();
                // The message carries no data bundle, only the service resources for the login
                // screen.
                loginCallback.onMessageHandle(new Message(Message.Id.START_LOGIN_SCREEN, null,
                        EmailServiceResources.MailServiceResources.MYCOM));
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
    };
}

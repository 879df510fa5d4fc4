/*
 * Builds its layout in code: a vertical LinearLayout holding a background image, a list of
 * services and a container for a child suggestion fragment. List rows come from getServices, and a
 * tap goes to onServiceChosen, which sends a START_LOGIN_SCREEN message to the host activity.
 * Subclasses decide which suggestion fragment to create and which settings it uses. setSettings
 * reaches that fragment only once it has been added.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.EmailServiceResources.MailServiceResources;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.auth.Message;

/**
 * The first sign-in screen: the mail services to sign in to, each with its logo, "other service"
 * last, and the panel that suggests accounts already on the device.
 */
public abstract class EmailServicesFragment extends Fragment {

    /**
     * Lets the child fragment be found again after the fragment manager restores it.
     */
    private static final String SUGGEST_TAG = "login_suggest_fragment";

    private LoginSuggestFragment mSuggestFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        ImageView background = new ImageView(context);
        background.setId(R.id.picture_background);
        root.addView(background, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        ServiceListAdapter adapter = new ServiceListAdapter(getServices(), new ResourcesCallback() {
            @Override
            public void onResultReceived(MailServiceResources service, int position) {
                onServiceChosen(service);
            }
        });
        ListView list = new ListView(context);
        list.setAdapter(new LimitedListAdapter(adapter, adapter.getCount(), adapter.getCount()));
        // Height 0 with weight 1 gives the list all the height the other children leave over.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        FrameLayout suggestContainer = new FrameLayout(context);
        // A fixed id is needed because child fragment transactions name their container by view
        // id.
        suggestContainer.setId(R.id.suggest_container);
        root.addView(suggestContainer);
        addSuggestFragment(suggestContainer.getId());
        return root;
    }

    private void addSuggestFragment(int containerId) {
        // After a configuration change, the child fragment manager may already hold the fragment;
        // reusing it avoids adding a second copy.
        mSuggestFragment = (LoginSuggestFragment) getChildFragmentManager().findFragmentByTag(SUGGEST_TAG);
        if (mSuggestFragment == null) {
            mSuggestFragment = createLoginSuggestFragment();
            // A subclass may return null to show no suggestions panel.
            if (mSuggestFragment != null) {
                // commitAllowingStateLoss lets the add run even after state was saved, in which
                // case the add is not part of the saved state.
                getChildFragmentManager().beginTransaction()
                        .add(containerId, mSuggestFragment, SUGGEST_TAG)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * The services shown with a logo, in their declared order.
     */
    protected List<MailServiceResources> getServices() {
        List<MailServiceResources> services = new ArrayList<>();
        for (MailServiceResources service : MailServiceResources.values()) {
            // A service is kept only if it shows a logo, has a positive logo resource id and has a
            // service name starting with LOGIN_TO_. Enum order is preserved.
            if (service.showLogo() && service.getLogoResourceId() > 0 && service.getService().startsWith("LOGIN_TO_")) {
                services.add(service);
            }
        }
        return services;
    }

    protected void onServiceChosen(MailServiceResources service) {
        // If the host activity does not implement LoginActivityCallback, the tap does nothing.
        if (getActivity() instanceof LoginActivityCallback) {
            ((LoginActivityCallback) getActivity()).onMessageHandle(
                    new Message(Message.Id.START_LOGIN_SCREEN, null, service));
        }
    }

    public void setSettings(LoginSuggestFragment.LoginSuggestSettings settings) {
        // Settings passed before the child is added are dropped, not queued.
        if (mSuggestFragment != null && mSuggestFragment.isAdded()) {
            mSuggestFragment.setSettings(settings);
        }
    }

    protected abstract LoginSuggestFragment createLoginSuggestFragment();

    public abstract LoginSuggestFragment.LoginSuggestSettings getSettings();

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.auth.Authenticator;

/**
 * A sign-in screen that offers accounts to pick from; the pick goes to the activity's message bus.
 */
public abstract class BaseAccountPickerFragment extends Fragment {

    /**
     * Tells whether an account offered by the picker is signed in on this device already.
     */
    public interface AccountChecker {
        boolean isAccountAuthorized(Context context, String login, String domain, Authenticator.Type type,
                                    String accountType);
    }

    protected LoginActivityCallback getLoginCallback() {
        return (LoginActivityCallback) getActivity();
    }

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void onInvalidCode();
}

/*
 * Base of account-picking sign-in screens: subclasses build the view and handle an invalid code.
 * AccountChecker turns the sign-in activity's "already logged in" question into an account lookup
 * for the login's domain.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAuthActivity;

/**
 * A sign-in screen that offers accounts to pick from; the pick goes to the activity's message bus.
 */
public abstract class BaseAccountPickerFragment extends Fragment {

    /**
     * Tells whether an account offered by the picker is signed in on this device already.
     */
    public interface AccountChecker extends LoginChecker.Checker {
        boolean isAccountAuthorized(Context context, String login, String domain, Authenticator.Type type,
                                    String accountType);

        /**
         * Asked by a sign-in activity: the login counts as signed in when its account of the app's
         * type is authorized.
         */
        @Override
        default boolean isAlreadyLoggedIn(BaseAuthActivity<?> activity, String login, String password,
                                          Authenticator.Type type, String accountType) {
            // A null login always answers false without looking up accounts. Otherwise the domain
            // is taken from the login, and the lookup uses the app's own account type whatever
            // accountType the caller passed.
            return login != null && isAccountAuthorized(activity.getApplicationContext(), login,
                    Authenticator.getDomain(login), type, "tormail.pelraro.ru");
        }
    }

    protected LoginActivityCallback getLoginCallback() {
        // The hosting activity must implement LoginActivityCallback, or the cast throws. The
        // result is null when the fragment is detached.
        return (LoginActivityCallback) getActivity();
    }

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Left to each picker to react when the code entered is rejected.
     */
    public abstract void onInvalidCode();
}

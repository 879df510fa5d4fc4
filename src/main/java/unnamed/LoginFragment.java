/*
 * Holds the sign-in state of a sign-in activity in a retained fragment. The account type and the
 * extra auth parameters ride in its arguments. The server parameters and service resources are set
 * on it by the caller. authenticate is the hook for the actual sign-in; the base version throws,
 * so a subclass has to supply it.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.request.MailServerParameters;

/**
 * The sign-in worker of a sign-in activity: a fragment without a view that keeps the running
 * sign-in across screen changes. The visible screens hand it the credentials through the
 * activity.
 */
public class LoginFragment extends Fragment {

    /**
     * Argument keys: initArguments writes them and the getters read them back.
     */
    protected static final String ARG_ACCOUNT_TYPE = "login_account_type";
    protected static final String ARG_EXTRA_AUTH_PARAMS = "login_extra_auth_params";

    private MailServerParameters mServerParameters;
    private LoginServiceResources mServiceResources;

    /**
     * Delegates to DirectAuthLoginFragment.newInstance, so the returned object is whatever that
     * factory builds.
     */
    public static LoginFragment newInstance(String accountType, Bundle extraAuthParameters) {
        return DirectAuthLoginFragment.newInstance(accountType, extraAuthParameters);
    }

    /**
     * Replaces any earlier arguments; call it before the fragment is added, since setArguments is
     * refused once the fragment's state is saved.
     */
    public void initArguments(String accountType, Bundle extraAuthParameters) {
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT_TYPE, accountType);
        args.putBundle(ARG_EXTRA_AUTH_PARAMS, extraAuthParameters);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance, and the fields set on it, across activity recreation such
        // as a rotation.
        setRetainInstance(true);
    }

    protected String getAccountType() {
        // Null when no arguments were set.
        return getArguments() != null ? getArguments().getString(ARG_ACCOUNT_TYPE) : null;
    }

    protected Bundle getExtraAuthParameters() {
        Bundle extra = getArguments() != null ? getArguments().getBundle(ARG_EXTRA_AUTH_PARAMS) : null;
        // Never null: a missing extras bundle becomes an empty one, so callers can read from it
        // without a check.
        return extra == null ? new Bundle() : extra;
    }

    /**
     * Signs in; the base has no way to do it and reports the failure.
     */
    public void authenticate(String login, String password, Authenticator.Type type, Bundle extra) {
        throw new UnsupportedOperationException("no sign-in in " + getClass().getSimpleName());
    }

    /**
     * Held only in memory: unlike the arguments, it survives recreation through retention but is
     * not saved to any bundle.
     */
    public void setServerParameters(MailServerParameters serverParameters) {
        mServerParameters = serverParameters;
    }

    public MailServerParameters getServerParameters() {
        return mServerParameters;
    }

    public void setServiceResources(LoginServiceResources serviceResources) {
        mServiceResources = serviceResources;
    }

    public LoginServiceResources getServiceResources() {
        return mServiceResources;
    }
}

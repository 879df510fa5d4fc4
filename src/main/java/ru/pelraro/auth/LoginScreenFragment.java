/*
 * Builds a sign-in form in code, checks the entered login and password, and hands them to the host
 * activity, which must implement LoginActivityCallback. The activity answers through
 * onMessageHandle. There a nested handler dismisses the progress dialog and shows any failure in
 * the error line. mCurrentType is the state shared by these two halves: authenticate sets it, and
 * the failure handler reads it to tell a rejected code from a rejected password. The error and
 * password views are reached only through their setters and getters, so a subclass can put its own
 * in place.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pelraro.auth.EmailServiceResources.MailServiceResources;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.AccountManagerWrapper;
import unnamed.LoginActivityCallback;
import unnamed.R;
import unnamed.SmsMessageHandlerBase;

/**
 * A sign-in screen: the login and password of one mail service, checked here before the activity
 * signs in, and the sign-in's errors shown in place.
 */
@LogConfig(logLevel = Level.D, logTag = "LoginScreenFragment")
public abstract class LoginScreenFragment extends Fragment implements LoginActivityCallback {

    private static final Log LOG = Log.getLog(LoginScreenFragment.class);

    /**
     * Account type that is checked first in isAccountAlreadyAdded and returned by getAccountType.
     */
    private static final String ACCOUNT_TYPE = "tormail.pelraro.ru";

    private EditText mLoginView;
    private EditText mPasswordView;
    private TextView mErrorView;
    private ProgressDialog mProgress;
    /**
     * Type of the last sign-in handed to the activity. It is null until authenticate runs, and it
     * is read when a failure comes back.
     */
    private Authenticator.Type mCurrentType;

    /**
     * True only for a non-empty login that matches the email pattern. A bare name fails unless
     * getEnteredLogin has appended a domain.
     */
    public static boolean isValidLogin(String login) {
        return !TextUtils.isEmpty(login) && Authenticator.Patterns.EMAIL.matcher(login).matches();
    }

    /**
     * An account of that name that is signed in, of the app's type or of the given one.
     */
    public static boolean isAccountAlreadyAdded(FragmentActivity activity, String name, String accountType) {
        // The app's own type is tried first. The second lookup is skipped when the given type is
        // that same one. A null or empty type gives false there.
        return isAccountRegistered(activity, name, ACCOUNT_TYPE)
                || (!ACCOUNT_TYPE.equals(accountType) && isAccountRegistered(activity, name, accountType));
    }

    public static boolean isAccountRegistered(Context context, String name, String accountType) {
        // An empty name or type never matches any account.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(accountType)) {
            return false;
        }
        AccountManagerWrapper am = Authenticator.getAccountManagerWrapper(context.getApplicationContext());
        // Names compare ignoring case, and the first account of that name decides. One marked
        // unauthorized in its user data counts as not signed in.
        for (Account account : am.getAccountsByType(accountType)) {
            if (account.name.equalsIgnoreCase(name)) {
                return !"value_unauthorized".equals(am.getUserData(account, "key_unauthorized"));
            }
        }
        return false;
    }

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
        // With zero height and no weight, the background gets no room in the vertical column.
        root.addView(background, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        // setupLogo appends to the root, so the logo lands after the background and before the
        // error line.
        if (getServiceResources().showLogo()) {
            setupLogo(root, getServiceResources().getLogoResourceId());
        }

        TextView error = new TextView(context);
        error.setId(R.id.error_login);
        // The error line stays hidden until showErrorText fills it.
        error.setVisibility(View.GONE);
        root.addView(error);
        // Registered through the setter, as the password view is, so getErrorView and
        // showErrorText find it.
        setErrorView(error);

        mLoginView = new EditText(context);
        mLoginView.setId(R.id.email);
        mLoginView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mLoginView.setHint(R.string.email_empty);
        root.addView(mLoginView);

        EditText password = new EditText(context);
        password.setId(R.id.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint(R.string.password_empty);
        root.addView(password);
        setPasswordView(password);

        Button signIn = new Button(context);
        signIn.setText(R.string.sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignInClicked();
            }
        });
        root.addView(signIn);

        Button register = new Button(context);
        register.setId(R.id.registration);
        register.setText(R.string.registration_title);
        // No listener is set here; onViewCreated binds the button by its id.
        root.addView(register);

        // Prefill must run before focus, so that a login passed in the arguments sends focus to
        // the password field.
        fillLoginFromAccount();
        setInitialFocus();
        return root;
    }

    /**
     * Binds the screen's registration button, in this layout or a subclass's own: registration for
     * the screen's service, by phone for the phone sign-in.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View register = view.findViewById(R.id.registration);
        // A subclass layout may lack the button, so a missing one is skipped.
        if (register != null) {
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    // The account type follows the screen's default domain, not what the user
                    // typed.
                    data.putString("mailru_accountType", Authenticator.Type.getTypeByDomain(getDomain()).toString());
                    startRegistration(data);
                }
            });
        }
    }

    protected void fillLoginFromAccount() {
        // Only a non-empty login from the arguments replaces the field's text.
        if (mLoginView != null && !TextUtils.isEmpty(getLogin())) {
            mLoginView.setText(getLogin());
        }
    }

    protected void setInitialFocus() {
        // An empty login field gets focus. Otherwise the password field gets it, when one is set.
        if (mLoginView != null && TextUtils.isEmpty(mLoginView.getText())) {
            focusView(mLoginView);
        } else if (mPasswordView != null) {
            focusView(mPasswordView);
        }
    }

    protected void focusView(View view) {
        view.requestFocus();
    }

    /**
     * The login the screen was opened for ("add_account_login"), if any.
     */
    public String getLogin() {
        Bundle args = getArguments();
        return args != null ? args.getString("add_account_login") : null;
    }

    protected String getEnteredLogin() {
        // The login is trimmed. An absent field yields an empty login, which then fails
        // validation.
        String login = mLoginView == null ? "" : mLoginView.getText().toString().trim();
        String defaultDomain = getServiceResources().getDefaultDomain();
        // A login with no '@' gets the service's default domain appended as is, so that value must
        // carry its own '@'. getDomain strips the same character to get the bare domain. An empty
        // login stays empty.
        if (!login.isEmpty() && login.indexOf('@') < 0 && !TextUtils.isEmpty(defaultDomain)) {
            login = login + defaultDomain;
        }
        return login;
    }

    protected void onSignInClicked() {
        String login = getEnteredLogin();
        // Requires a password view to have been set through setPasswordView.
        String password = getPasswordView().getText().toString();
        // The login is checked before the password, so only the first problem is shown and only
        // its field gets focus.
        if (!isValidLogin(login)) {
            showErrorText(getString(R.string.login_invalid_email));
            focusView(mLoginView);
        } else if (TextUtils.isEmpty(password)) {
            showErrorText(getString(R.string.password_empty));
            focusView(getPasswordView());
        } else {
            // The old error is hidden before the request, so it does not linger beside the
            // progress dialog.
            getErrorView().setVisibility(View.GONE);
            hideKeyboard();
            // The type comes from the domain of the completed login, and an empty extra bundle is
            // sent.
            authenticate(login, password, Authenticator.Type.getTypeByDomain(Authenticator.getDomain(login)), new Bundle());
        }
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        // With no activity or no focused view there is no window token, so nothing is hidden.
        View focus = activity != null ? activity.getCurrentFocus() : null;
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Hands the credentials to the activity, which signs in or switches to the account when it is
     * signed in already.
     */
    protected void authenticate(String login, String password, Authenticator.Type type, Bundle extra) {
        // Stored before the request so the failure handler knows which kind of sign-in failed.
        mCurrentType = type;
        onStartLogin();
        Bundle data = new Bundle();
        data.putString("authAccount", login);
        data.putString("password", password);
        data.putString("mailru_accountType", type.toString());
        // The extra bundle travels nested under EXTRA_BUNDLE, apart from the credential keys.
        data.putBundle(BaseAuthActivity.EXTRA_BUNDLE, extra);
        getLoginCallback().onMessageHandle(new Message(Message.Id.AUTHENTICATE, data));
    }

    /**
     * Hook for subclasses; by default it only shows the progress dialog.
     */
    protected void onStartLogin() {
        showProgress();
    }

    /**
     * Hook for subclasses; by default it only dismisses the progress dialog.
     */
    protected void onReloadContent() {
        hideProgress();
    }

    protected LoginActivityCallback getLoginCallback() {
        // Throws ClassCastException when the host activity does not implement
        // LoginActivityCallback, and returns null while detached.
        return (LoginActivityCallback) getActivity();
    }

    protected void showProgress() {
        // Shows at most one dialog at a time, and none once the fragment is detached, since
        // getString and the dialog need the activity.
        if (mProgress == null && isAdded()) {
            mProgress = new ProgressDialog(getActivity());
            mProgress.setMessage(getString(R.string.auth_progress_message));
            mProgress.setIndeterminate(true);
            // The dialog can't be cancelled, so only hideProgress removes it: on an answer, or
            // when the view is destroyed.
            mProgress.setCancelable(false);
            mProgress.show();
        }
    }

    protected void hideProgress() {
        // Does nothing when no dialog is shown, so every answer path can call it.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Dismissed here so the dialog does not outlive the view it was shown for.
        hideProgress();
        super.onDestroyView();
    }

    protected void setupLogo(View rootView, int logoResId) {
        // An existing logo view is reused; otherwise a new one is appended, when the root can hold
        // children.
        ImageView logo = (ImageView) rootView.findViewById(R.id.logo);
        if (logo == null && rootView instanceof ViewGroup) {
            logo = new ImageView(rootView.getContext());
            logo.setId(R.id.logo);
            ((ViewGroup) rootView).addView(logo);
        }
        // A resource id of 0 or less leaves the image empty.
        if (logo != null && logoResId > 0) {
            logo.setImageResource(logoResId);
        }
    }

    protected TextView getErrorView() {
        return mErrorView;
    }

    protected void setErrorView(TextView errorView) {
        mErrorView = errorView;
    }

    protected EditText getPasswordView() {
        return mPasswordView;
    }

    protected void setPasswordView(EditText passwordView) {
        mPasswordView = passwordView;
    }

    protected void showErrorText(String text) {
        // Does nothing until an error view has been set.
        if (mErrorView != null) {
            mErrorView.setText(text);
            mErrorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The service chosen for this screen; the own service when none was.
     */
    protected MailServiceResources getServiceResources() {
        Bundle args = getArguments();
        String service = args != null ? args.getString("EMAIL_SERVICE_TYPE") : null;
        return MailServiceResources.fromString(service, Authenticator.ValidAccountTypes.MAIL_RU.getValue());
    }

    protected String getAccountType() {
        return ACCOUNT_TYPE;
    }

    protected String getAnalyticsTag() {
        return "Login";
    }

    protected String getDomain() {
        // Returns the default domain without its '@', the form that getTypeByDomain takes.
        // getEnteredLogin appends the unstripped value instead.
        return getServiceResources().getDefaultDomain().replace("@", "");
    }

    public void startRegistration(Bundle data) {
        // The data bundle goes to the host activity as a registration request.
        getLoginCallback().onMessageHandle(new Message(Message.Id.START_DOREGISTRATION, data));
    }

    public void onInvalidCode() {
        // The rejected code is cleared so it can be typed again.
        getPasswordView().setText("");
        showErrorText(getString(getServiceResources().getInvalidLoginTextId()));
    }

    @Override
    public void onMessageHandle(Message message) {
        // Every answer goes through ScreenMessageHandler. Message kinds it does not override fall
        // to SmsMessageHandlerBase.
        message.dispatch(new ScreenMessageHandler());
    }

    private class ScreenMessageHandler extends SmsMessageHandlerBase {
        @Override
        public void handleSuccess(Message message) {
            hideProgress();
        }

        @Override
        public void handleAuthFailure(Message message) {
            // The dialog is dismissed before the isAdded check, so it goes even after the fragment
            // has left its activity; getString below needs the fragment attached.
            hideProgress();
            if (!isAdded()) {
                return;
            }
            Bundle data = message.getData() == null ? new Bundle() : message.getData();
            // An SMS sign-in failure always reads as a wrong code, whatever reason came with it.
            if (mCurrentType == Authenticator.Type.SMS) {
                onInvalidCode();
            } else if (data.getInt("error_reason_code") == AccountManager.ERROR_CODE_BAD_AUTHENTICATION
                    || data.getInt("errorMessage") == 0) {
                // A bad-authentication reason, or no error string id, shows the service's
                // invalid-login text and clears the password; getInt gives 0 for a missing key.
                // Any other id is shown as sent.
                showErrorText(getString(getServiceResources().getInvalidLoginTextId()));
                getPasswordView().setText("");
            } else {
                showErrorText(getString(data.getInt("errorMessage")));
            }
        }

        @Override
        public void handleAuthError(Message message) {
            hideProgress();
            if (!isAdded()) {
                return;
            }
            // A text sent with the answer wins; without one, the generic network error is shown.
            String text = message.getData() != null ? message.getData().getString("errorMessageText") : null;
            showErrorText(text != null ? text : getString(R.string.network_error));
        }
    }
}

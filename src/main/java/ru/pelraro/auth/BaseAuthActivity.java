/*
 * Base activity for sign-in screens that hosts a LoginFragment, holds a subclass-supplied
 * AuthDelegate carrying the result, and answers the AccountManager callers that launched it. On
 * first creation it adds the login fragment under LOGIN_FRAGMENT_TAG. On recreation it instead
 * restores the delegate, the lifecycle delegates and the pending AccountAuthenticatorResponse list
 * from the saved Bundle. Launching and new intents may each add a response, and finish answers all
 * of them with onResult when the delegate has a result, or with a cancel error otherwise. Login
 * requests from messages or subclasses go through startAuthenticate, which either switches to an
 * account already signed in or asks the fragment to authenticate.
 */
package ru.pelraro.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.auth.webview.AppAuthGoogleSignInDelegate;
import ru.pelraro.auth.webview.LifecycleDelegate;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.LoginActivityCallback;
import unnamed.LoginChecker;
import unnamed.LoginFragment;
import unnamed.SmsMessageHandlerBase;

@LogConfig(logLevel = Level.D, logTag = "BaseAuthActivity")
public abstract class BaseAuthActivity<T extends AuthDelegate> extends BaseToolbarActivity implements LoginActivityCallback {

    private static final Log LOG = Log.getLog(BaseAuthActivity.class);

    public static final String AUTHORIZATION_RESULT_KEY = "authorization_result_key";
    public static final String AUTHORIZATION_DELEGATE = "authorization_delegate";
    public static final String LIFECYCLE_DELEGATES = "lifecycle_delegates";
    private static final String AUTHENTICATOR_RESPONSES = "authenticator_responses";

    public static final String LOGIN_FRAGMENT_TAG = "LOGIN_FRAGMENT";

    public static final int REQUEST_CODE_WELCOME = 192;
    public static final int REQUEST_CODE_REGISTRATION = 57;

    public static final String EXTRA_BUNDLE = "extra_bundle";

    public static final String KEY_PREF_SCREEN_ROTATION = "screen_rotation";

    /**
     * Callers waiting on this sign-in; filled from intents, saved across recreation and emptied
     * once they are answered.
     */
    private List<AccountAuthenticatorResponse> mAuthenticatorResponseList = new ArrayList<>();
    /**
     * Runs during the base class's field initialisation, before any subclass field is assigned, so
     * createDelegate must not rely on the subclass's own instance fields.
     */
    private T mDelegate = createDelegate();
    private LoginChecker.Checker mLoginChecker;
    /**
     * Holds at most one lifecycle delegate per concrete class, keyed by getClass().
     */
    private HashMap<Class<?>, LifecycleDelegate> mLifecycleDelegates = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle authParams = getAuthDelegate().getExtraAuthParameters(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, createLoginFragment(getAuthDelegate().getAccountType(), authParams), LOGIN_FRAGMENT_TAG)
                    .commit();
            // Runs the add at once so getLoginFragment can find the fragment as soon as onCreate
            // returns.
            getSupportFragmentManager().executePendingTransactions();
        } else {
            // Replaces the delegate built at field initialisation with the one stored in
            // onSaveInstanceState, keeping its result across recreation.
            mDelegate = (T) savedInstanceState.getParcelable(AUTHORIZATION_DELEGATE);
            restoreDelegates(savedInstanceState.getParcelableArrayList(LIFECYCLE_DELEGATES));
            ArrayList<AccountAuthenticatorResponse> savedResponses = savedInstanceState.getParcelableArrayList(AUTHENTICATOR_RESPONSES);
            if (savedResponses != null) {
                mAuthenticatorResponseList.addAll(savedResponses);
            }
            // Restored delegates are not attached yet, so each is attached here to the application
            // context and this activity.
            dispatchOnCreate();
        }
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // The intent's response is added only when the saved state carried no list; after a
        // rotation it is already in the restored list, and adding it again would answer that
        // caller twice.
        if (response != null && (savedInstanceState == null || !savedInstanceState.containsKey(AUTHENTICATOR_RESPONSES))) {
            addAccountAuthenticatorResponse(response);
        }
    }

    private void restoreDelegates(List<LifecycleDelegate> lifecycleDelegates) {
        for (LifecycleDelegate delegate : lifecycleDelegates) {
            mLifecycleDelegates.put(delegate.getClass(), delegate);
        }

    }

    private void dispatchOnCreate() {
        for (LifecycleDelegate delegate : mLifecycleDelegates.values()) {
            delegate.attach(getApplicationContext(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each further intent can bring another caller; all collected responses are answered
        // together when the activity finishes.
        AccountAuthenticatorResponse authenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            addAccountAuthenticatorResponse(authenticatorResponse);
        }
        dispatchOnNewIntent(intent);
    }

    protected AppAuthGoogleSignInDelegate createAppAuthDelegate(Bundle savedInstanceState) {
        // Returns the delegate already registered for this class when there is one, so
        // savedInstanceState is used only when a new delegate must be made; a new one is attached
        // and registered so it is saved, notified and detached with the others.
        AppAuthGoogleSignInDelegate delegate = (AppAuthGoogleSignInDelegate) mLifecycleDelegates.get(AppAuthGoogleSignInDelegate.class);
        if (delegate == null) {
            delegate = new AppAuthGoogleSignInDelegate(savedInstanceState);
            delegate.attach(getApplicationContext(), this);
            mLifecycleDelegates.put(delegate.getClass(), delegate);
        }
        return delegate;
    }

    public LoginFragment createLoginFragment(String accountType, Bundle extraAuthParameters) {
        return LoginFragment.newInstance(accountType, extraAuthParameters);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(AUTHORIZATION_DELEGATE, mDelegate);
        // The map values and the list are copied into ArrayLists because the Bundle stores
        // parcelable lists only as ArrayList.
        outState.putParcelableArrayList(LIFECYCLE_DELEGATES, new ArrayList<>(mLifecycleDelegates.values()));
        outState.putParcelableArrayList(AUTHENTICATOR_RESPONSES, new ArrayList<>(mAuthenticatorResponseList));
    }

    /**
     * Called from the field initialiser; must not return null.
     */
    @NotNull
    abstract public T createDelegate();

    public T getAuthDelegate() {
        return mDelegate;
    }

    public LoginFragment getLoginFragment() {
        return (LoginFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT_TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned data updates the delegate's result, even when no Bundle is under
        // AUTHORIZATION_RESULT_KEY and null is passed.
        if (data != null) {
            Bundle result = data.getBundleExtra(AUTHORIZATION_RESULT_KEY);
            mDelegate.setResult(result);
        }
        // Registration always ends this activity; only RESULT_OK passes the delegate's result back
        // through setResult, and finish then answers the waiting callers from that same result.
        if (requestCode == REQUEST_CODE_REGISTRATION) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, getAuthorizationIntentData());
            }
            finish();
        }
        // Leaving the welcome screen with OK or cancel counts as an added account, which by
        // default finishes the activity.
        if (requestCode == REQUEST_CODE_WELCOME && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)) {
            onAccountAdded();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void startWebView(String accountType) {
        // The login comes from the "add_account_login" extra and no password is passed;
        // accountType must be the exact name of an Authenticator.Type constant, or valueOf throws
        // IllegalArgumentException.
        String login = getIntent().getStringExtra("add_account_login");
        startAuthenticate(login, null, Authenticator.Type.valueOf(accountType));
    }

    public void startAuthenticate(String login, String password, Authenticator.Type accountType) {
        startAuthenticate(login, password, accountType, null);
    }

    public void startAuthenticate(String login, String password, Authenticator.Type accountType, Bundle extra) {
        // When the checker reports this login as already signed in, the delegate switches to it
        // instead of authenticating again.
        if (checkAccountAlreadyLogin(login, password, accountType)) {
            switchToAccount(login);
        } else {
            getLoginFragment().authenticate(
                    login,
                    password,
                    accountType,
                    extra);
        }
    }

    private boolean checkAccountAlreadyLogin(String login, String password, Authenticator.Type accountType) {
        return getLoginChecker().isAlreadyLoggedIn(this, login, password, accountType, getAuthDelegate().getAccountType());
    }

    public void setLoginChecker(LoginChecker.Checker loginChecker) {
        mLoginChecker = loginChecker;
    }

    private LoginChecker.Checker getLoginChecker() {
        // Falls back lazily to LoginChecker.DefaultChecker unless setLoginChecker supplied one
        // first.
        if (mLoginChecker == null) {
            mLoginChecker = new LoginChecker.DefaultChecker();
        }

        return mLoginChecker;
    }

    public void onAccountAdded() {
        finish();
    }

    public Intent getAuthorizationIntentData() {
        Intent intent = new Intent();
        intent.putExtra(AUTHORIZATION_RESULT_KEY, mDelegate.getResult());
        return intent;
    }

    @Override
    public void finish() {
        // A null delegate result means no sign-in completed, so callers get ERROR_CODE_CANCELED;
        // clearing afterwards keeps onDestroy from answering the same callers a second time.
        if (mDelegate.getResult() == null) {
            performResponseOnError();
        } else {
            performResponseOnResult();
        }
        clearAccountAuthenticatorResponse();
        super.finish();
    }

    private void performResponseOnResult() {
        performResponseAction(response -> response.onResult(mDelegate.getResult()));
    }

    private void performResponseOnError() {
        performResponseAction(response -> response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled"));
    }

    @Override
    protected void onDestroy() {
        // Outside a configuration change, callers still waiting because the activity went away
        // without finish are told the request was cancelled; during rotation they are kept, since
        // onSaveInstanceState stored them.
        if (!isChangingConfigurations()) {
            performResponseOnError();
            clearAccountAuthenticatorResponse();
        }
        // Detaches every lifecycle delegate and empties the map, so a recreated activity relies
        // only on the saved copies.
        dispatchOnDestroy();
        super.onDestroy();
    }

    protected void performResponseAction(ResponseAction action) {
        for (AccountAuthenticatorResponse response : mAuthenticatorResponseList) {
            action.apply(response);
        }
    }

    private void dispatchOnDestroy() {
        for (LifecycleDelegate delegate : mLifecycleDelegates.values()) {
            delegate.detach();
        }
        mLifecycleDelegates.clear();
    }

    private void dispatchOnNewIntent(Intent intent) {
        for (LifecycleDelegate delegate : mLifecycleDelegates.values()) {
            delegate.handleNewIntent(intent);
        }
    }

    private void addAccountAuthenticatorResponse(AccountAuthenticatorResponse authenticatorResponse) {
        mAuthenticatorResponseList.add(authenticatorResponse);
    }

    private void clearAccountAuthenticatorResponse() {
        mAuthenticatorResponseList.clear();
    }

    @Override
    public void onMessageHandle(Message message) {
        // Double dispatch: the message decides which AuthMessageHandler method runs.
        message.dispatch(new AuthMessageHandler());
    }

    protected void switchToAccount(String account) {
        getAuthDelegate().switchToAccount(account, BaseAuthActivity.this);
    }

    public void onAuthSucceeded(Bundle data) {
        getAuthDelegate().onAuthSucceeded(BaseAuthActivity.this, data);
    }

    public class AuthMessageHandler extends SmsMessageHandlerBase {
        protected AuthMessageHandler() {
        }

        @Override
        public void handleSuccess(Message message) {
            BaseAuthActivity.this.onAuthSucceeded(message.getData());
        }

        @Override
        public void handleAuthenticate(Message message) {
            // Reads login, password, account type and an optional extra Bundle from the message
            // data; the account type must name an Authenticator.Type constant.
            startAuthenticate(
                    message.getData().getString("authAccount"),
                    message.getData().getString("password"),
                    Authenticator.Type.valueOf(message.getData().getString("mailru_accountType")),
                    message.getData().getBundle(EXTRA_BUNDLE));
        }
    }

    /**
     * Single-method callback so performResponseAction can apply one operation, given as a lambda,
     * to every pending response.
     */
    interface ResponseAction {
        void apply(AccountAuthenticatorResponse response);
    }
}

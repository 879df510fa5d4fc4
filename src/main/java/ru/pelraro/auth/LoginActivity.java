/*
 * Abstract activity that runs the account login flow inside a single fragment container, always
 * under the tag "login_fragment_tag". On a fresh start it adds the service chooser, unless the
 * intent skips it, and then routes on intent extras. A chosen service goes to OAuth
 * authentication, a subclass-made fragment or a generic service fragment. Messages reaching
 * onMessageHandle are turned by the inner handler into fragment swaps, and are then passed on to
 * the current fragment. Two fields carry state across these steps. fragmentAttached decides
 * whether a fragment is added or replaced onto the back stack. emailServiceType records the last
 * service shown, survives recreation, and is attached to the success result.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.EmailServiceResources.MailServiceResources;
import ru.pelraro.auth.request.MailServerParameters;
import ru.pelraro.auth.webview.MailSecondStepFragment;
import ru.pelraro.registration.ui.DoregistrationFragment;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.EmailServicesFragment;
import unnamed.LoginActivityCallback;
import unnamed.LoginServiceResources;
import unnamed.NativeLoginFragment;
import unnamed.OAuthLoginFragment;
import unnamed.R;
import unnamed.SmsLoginFragment;
import unnamed.SmsMessageHandlerBase;
import unnamed.WebLoginFragment;

/**
 * Subclasses supply the chooser, service, MYCOM and Google fragments. This class owns the routing
 * and the container transactions.
 */
@LogConfig(logTag = "EmailServiceChooserActivity", logLevel = Level.D)
public abstract class LoginActivity extends BaseAuthActivity implements LoginSuggestFragment.SuggestHost, LoginSuggestFragment.SettingsProvider {
    private static final Log log = Log.getLog(LoginActivity.class);
    /**
     * Set only by showServiceFragment, restored in onCreate, saved in onSaveInstanceState and
     * copied into the success result. It stays null until a service fragment has been shown.
     */
    private String emailServiceType;
    /**
     * Set once any fragment has been put in the container. After that, replaceFragment replaces
     * and pushes to the back stack instead of adding.
     */
    private boolean fragmentAttached;

    @Override
    @Analytics
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initActionBar();
        // On recreation the fragment manager brings back the container's fragment, so only the
        // flag is recomputed from the tag lookup. Running showStartScreen again would stack a
        // second fragment.
        if (savedInstanceState == null) {
            showStartScreen();
        } else {
            fragmentAttached = findLoginFragment() != null;
            emailServiceType = savedInstanceState.getString("EMAIL_SERVICE_TYPE");
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The "Login_View" event is logged with no parameters, and only when this instance is not
        // a DetachedContext.
        if (!((Object) this instanceof DetachedContext)) {
            unnamed.AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Login_View", params);
        }
    }

    public void showStartScreen() {
        // Order matters. Adding the chooser first sets fragmentAttached, so any service fragment
        // opened by handleIntent replaces it on the back stack and Back returns to the chooser.
        addLoginFragment();
        handleIntent();
    }

    public void addLoginFragment() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // With skip_service_chooser set nothing is added and fragmentAttached stays false, so the
        // next fragment is added without a back-stack entry.
        if (!getIntent().getBooleanExtra("skip_service_chooser", false)) {
            FragmentTransaction ft = supportFragmentManager.beginTransaction();
            EmailServicesFragment fragment = createLoginFragment();
            ft.add(R.id.login_fragment_container, fragment, "login_fragment_tag");
            ft.commit();
            fragmentAttached = true;
        }
    }

    public void handleIntent() {
        String serviceType = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
        String accountType = getIntent().getStringExtra("mailru_accountType");
        String accountName = getIntent().getStringExtra("add_account_login");
        boolean registerNewMyComAccount = getIntent().getBooleanExtra("REGISTER_NEW_MYCOM_ACCOUNT", false);
        final boolean skipServiceChooser = getIntent().getBooleanExtra("skip_service_chooser", false);
        // The MYCOM key or the register flag goes straight to loginMyCom and ignores the other
        // extras.
        if ("LOGIN_TO_MYCOM_DOMAIN".equals(serviceType) || registerNewMyComAccount) {
            loginMyCom();
        } else if (!TextUtils.isEmpty(serviceType) && !(TextUtils.isEmpty(accountName) && !skipServiceChooser)) {
            if (isOAuthType(accountType)) {
                startWebView(accountType);
            } else {
                openService(serviceType, false);
            }
        } else {
            if (!TextUtils.isEmpty(accountType)) {
                openService("LOGIN_TO_OTHER_DOMAIN", false);
            }
        }
    }

    /**
     * Compares against the string form of the three OAuth authenticator types. A null account type
     * gives false.
     */
    private boolean isOAuthType(String accountType) {
        return Authenticator.Type.OUTLOOK_OAUTH.toString().equals(accountType)
                || Authenticator.Type.YAHOO_OAUTH.toString().equals(accountType)
                || Authenticator.Type.YANDEX_OAUTH.toString().equals(accountType);
    }

    public abstract EmailServicesFragment createLoginFragment();

    /**
     * Only logs the view event again. The new intent is not routed.
     */
    @Override
    @Analytics
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        if (!((Object) this instanceof DetachedContext)) {
            unnamed.AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Login_View", params);
        }
    }

    boolean hasGoogleAccounts() {
        // A null array from the account manager is treated the same as an empty one.
        Account[] googleAccounts = Authenticator.getAccountManager(getApplicationContext()).getAccountsByType("com.google");
        return googleAccounts != null && googleAccounts.length > 0;
    }

    /**
     * Overridable hook that loginGoogle consults. By default it asks whether any "com.google"
     * account is on the device.
     */
    protected boolean isGoogleAccountAvailable() {
        return hasGoogleAccounts();
    }

    /**
     * The family checks run before the switch, so HOTMAIL_FR goes to loginOutlook. YAHOO_JP fails
     * isYahooDomain and reaches the default branch, which opens the generic service fragment with
     * "LOGIN_TO_YAHOO_JP_DOMAIN".
     */
    public void onServiceSelected(MailServiceResources serviceType) {
        if (serviceType.isOutlookDomain()) {
            loginOutlook();
        } else if (serviceType.isYahooDomain()) {
            loginYahoo();
        } else if (serviceType.isYandexDomain()) {
            loginYandex();
        } else {
            switch (serviceType) {
                case MYCOM:
                    loginMyCom();
                    break;
                case GOOGLE:
                    loginGoogle();
                    break;
                default:
                    openService(serviceType.getService(), true);
            }
        }
    }

    public void loginOutlook() {
        log.d("loginOutlook()");
        startAuthenticate(null, null, Authenticator.Type.OUTLOOK_OAUTH);
    }

    protected void loginYahoo() {
        log.d("loginYahoo()");
        startAuthenticate(null, null, Authenticator.Type.YAHOO_OAUTH);
    }

    protected void loginYandex() {
        log.d("loginYandex()");
        startAuthenticate(null, null, Authenticator.Type.YANDEX_OAUTH);
    }

    public void loginMyCom() {
        Fragment loginFragment = createMyComFragment();
        showServiceFragment(loginFragment, MailServiceResources.MYCOM.getService(), true);
    }

    public void openService(String service, boolean withAnimation) {
        Fragment loginFragment = createServiceFragment();
        showServiceFragment(loginFragment, service, withAnimation);
    }

    protected void showGoogleLogin() {
        Fragment loginFragment = createGoogleFragment();
        showServiceFragment(loginFragment, MailServiceResources.GOOGLE.getService(), true);
    }

    /**
     * The extras are copied into the fragment's arguments before they are cleared, so only the
     * first service fragment sees the account type and login it was started with. Later ones get
     * empty strings.
     */
    private void showServiceFragment(Fragment loginFragment, String mailService, boolean withAnimation) {
        emailServiceType = mailService;
        Bundle arguments = new Bundle();
        arguments.putString("EMAIL_SERVICE_TYPE", emailServiceType);
        arguments.putString("mailru_accountType", getIntent().getStringExtra("mailru_accountType"));
        arguments.putString("add_account_login", getIntent().getStringExtra("add_account_login"));
        loginFragment.setArguments(arguments);
        clearIntentExtras();
        replaceFragment(loginFragment, withAnimation);
    }

    /**
     * Call after fragment set with new data
     */
    private void clearIntentExtras() {
        // Overwrites with "" rather than removing the extras. The TextUtils.isEmpty checks in
        // handleIntent treat both the same way.
        getIntent().putExtra("mailru_accountType", "");
        getIntent().putExtra("add_account_login", "");
    }

    public abstract Fragment createMyComFragment();

    public abstract Fragment createServiceFragment();

    public abstract Fragment createGoogleFragment();

    /**
     * Overridable. The default creates MailSecondStepFragment.
     */
    public Fragment createSecondStepFragment() {
        return new MailSecondStepFragment();
    }

    public void showFragmentWithArgs(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        showFragment(fragment);
    }

    public void showFragment(Fragment fragment) {
        replaceFragment(fragment, true);
    }

    /**
     * commitAllowingStateLoss lets the swap run even after state has been saved, at the cost of
     * the transaction possibly not surviving recreation.
     */
    public void replaceFragment(Fragment fragment, boolean animated) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (fragmentAttached) {
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            if (animated) {
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            } else {
                // Without animation, enter and exit are 0, but the pop animations stay so that
                // leaving this fragment with Back still animates.
                transaction.setCustomAnimations(0, 0, R.anim.pop_enter, R.anim.pop_exit);
            }

            transaction.replace(R.id.login_fragment_container, fragment, "login_fragment_tag")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else {
            supportFragmentManager.beginTransaction()
                    .add(R.id.login_fragment_container, fragment, "login_fragment_tag")
                    .commitAllowingStateLoss();
            fragmentAttached = true;
        }
    }

    /**
     * With a Google account on the device, the subclass's Google fragment is shown. Otherwise the
     * generic OAUTH authenticator type is started.
     */
    public void loginGoogle() {
        log.d("loginGoogle()");
        if (isGoogleAccountAvailable()) {
            showGoogleLogin();
        } else {
            startAuthenticate(null, null, Authenticator.Type.OAUTH);
        }
    }

    /**
     * A null service type, or any key but MYCOM's, gives a plain LOGIN action intent for the
     * package. The account type is used only in the SMS branch.
     */
    static Intent createLoginIntent(String serviceType, String packageName, String accountType) {
        Intent intent;
        if (serviceType != null && serviceType.equals(MailServiceResources.MYCOM.getService())) {
            intent = createSmsLoginIntent(accountType, packageName);
        } else {
            intent = new Intent();
            intent.setAction("ru.pelraro.auth.LOGIN");
            intent.setPackage(packageName);
        }
        return intent;
    }

    private static Intent createSmsLoginIntent(String accountType, String packageName) {
        Intent intent = new Intent();
        intent.setAction("com.my.auth.LOGIN_SMS");
        intent.setPackage(packageName);
        intent.putExtra("mailru_accountType", accountType);
        return intent;
    }

    @Override
    protected void onToolbarBackClicked() {
        hideKeyboard(this);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (supportFragmentManager.getBackStackEntryCount() > 0) {
            supportFragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    @Nullable
    protected BaseToolbarActivity.BackPressedCallback findBackPressedCallback() {
        final Fragment loginFragment = findLoginFragment();
        return (loginFragment instanceof BaseToolbarActivity.BackPressedCallback) ? (BaseToolbarActivity.BackPressedCallback) loginFragment : null;
    }

    @Override
    public String getAccountSource() {
        return getAuthDelegate().getAccountType();
    }

    /**
     * Created afresh for every message in onMessageHandle. The extras are cast directly, so a
     * message carrying the wrong extra type throws ClassCastException.
     */
    class LoginMessageHandler extends SmsMessageHandlerBase {

        private LoginMessageHandler() {
        }

        @Override
        public void onServiceResourcesReceived(Message in) {
            final LoginServiceResources serviceResources = (LoginServiceResources) in.getExtra();
            getLoginFragment().setServiceResources(serviceResources);
        }

        @Override
        public void onServerParametersReceived(Message in) {
            MailServerParameters params = (MailServerParameters) in.getExtra();
            getLoginFragment().setServerParameters(params);
        }

        @Override
        public void onServiceChosen(Message in) {
            // Goes through the same routing as a choice made in the chooser.
            final MailServiceResources resolve = (MailServiceResources) in.getExtra();
            onServiceSelected(resolve);
        }

        @Override
        public void onAuthRequested(final Message message) {
            showAuthFragment(message.getData());
        }

        @Override
        public void onWebLoginRequested(final Message message) {
            showWebLogin(message.getData());
        }

        @Override
        public void onSmsLoginRequested(final Message in) {
            showSmsLogin(in.getData());
        }

        @Override
        public void onOAuthLoginRequested(final Message in) {
            showOAuthLogin(in.getData());
        }

        @Override
        public void onSecondStepRequested(final Message message) {
            showFragmentWithArgs(createSecondStepFragment(), message.getData());
        }

        @Override
        public void onDoregistrationRequested(final Message message) {
            showFragmentWithArgs(new DoregistrationFragment(), message.getData());
        }
    }

    protected void showAuthFragment(final Bundle data) {
        // use_native defaults to true, so data without the key shows NativeLoginFragment. Only an
        // explicit false starts the app auth delegate.
        if (data.getBoolean("use_native", true)) {
            showFragmentWithArgs(new NativeLoginFragment(), data);
        } else {
            startAppAuthDelegate(data);
        }
    }

    private void startAppAuthDelegate(final Bundle data) {
        createAppAuthDelegate(data).start(this);
    }

    protected void showWebLogin(final Bundle data) {
        showFragmentWithArgs(new WebLoginFragment(), data);
    }

    protected void showSmsLogin(final Bundle data) {
        showFragmentWithArgs(new SmsLoginFragment(), data);
    }

    public void showOAuthLogin(final Bundle data) {
        showFragmentWithArgs(new OAuthLoginFragment(), data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For either of these two request codes, RESULT_OK ends the whole activity with RESULT_OK.
        // Every other result is handed to the container's fragment, if there is one.
        if ((requestCode == 3465 || requestCode == 3466) && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            Fragment fragment = findLoginFragment();
            if(fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void switchToAccount(String account) {
        log.d("switchToAccount " + account);
        super.switchToAccount(account);
    }

    @Override
    public String getSuggestReferrer() {
        return "SelectService";
    }

    @Override
    public void onMessageHandle(Message message) {
        super.onMessageHandle(message);
        message.dispatch(new LoginMessageHandler());
        Fragment fragment = findLoginFragment();
        if (fragment instanceof LoginActivityCallback) {
            ((LoginActivityCallback) fragment).onMessageHandle(message);
        }
    }

    public Fragment findLoginFragment() {
        return getSupportFragmentManager().findFragmentByTag("login_fragment_tag");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the chosen service key across recreation. onCreate reads it back under the same
        // key.
        outState.putString("EMAIL_SERVICE_TYPE", emailServiceType);
    }

    @Override
    public void onAuthSucceeded(Bundle resultData) {
        // Adds the service key before the base class handles the result, so the key is set by the
        // time the base class receives the bundle. It is null if no service fragment was ever
        // shown.
        resultData.putString("EMAIL_SERVICE_TYPE", emailServiceType);
        super.onAuthSucceeded(resultData);
    }

}

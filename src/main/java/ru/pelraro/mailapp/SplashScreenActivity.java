/*
 * Splash screen that decides at launch which mail account to open and then starts the main
 * slide-stack screen. onCreate shows a splash interstitial and posts a delayed access event; that
 * event hides the progress views and schedules splashTimeoutTask. When the task runs, routeOnStart
 * chooses one of several paths: a no-accounts dialog, an access check, a re-sign-in after logout,
 * authenticating the current profile, switching to the first valid account, or adding a new
 * account. The account manager callbacks feed their results back into authenticateOrStart or
 * onSignInSuccess. When an interstitial fragment is present, the main screen opens only after
 * onViewReady has been called twice, once from the splash path and once from the interstitial.
 * onPostCreate and the small getters gather launch, install and distributor analytics.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.Distributors;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.cmd.database.ClearMailContentCmd;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.ui.AccessActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AccessorFragment;
import unnamed.AccountCallbackHandler;
import unnamed.AccountManagerWrapper;
import unnamed.AnalyticsLoggerProvider;
import unnamed.Command;
import unnamed.CommandFactory;
import unnamed.CompatDialog;
import unnamed.DetachedContext;
import unnamed.DeviceInfoProvider;
import unnamed.InterstitialsFragment;
import unnamed.LogoutHelper;
import unnamed.SendAppStartCommand;
import unnamed.StartupTask;

@LogConfig(logLevel = Level.D, logTag = "SplashScreenActivity")
public class SplashScreenActivity extends AccessActivity implements InterstitialsFragment.InterstitialsHost {

    /**
     * Main-thread handler that DelayedSplashAccessEvent posts splashTimeoutTask on; onDestroy
     * removes the task so it cannot run after the activity is gone.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate; used to add accounts, fetch auth tokens and remove accounts of the app's
     * account type.
     */
    private AccountManagerWrapper accountManager;
    /**
     * Lower-cased from the "account_login" extra in routeOnStart, or set by signInCallback.
     * authenticateOrStart treats null as "keep the current profile".
     */
    private String login;
    private CommonDataManager dataManager;
    /**
     * Saved into the instance state, so a restored activity does not post the delay a second time.
     * It also gates the logout branch of routeOnStart.
     */
    private boolean delayPassed;
    /**
     * First half of the onViewReady handshake: the first call only sets this flag, and any later
     * call opens the main screen. It is never reset.
     */
    private boolean interstitialReady = false;
    /** Set when the second call arrived while the activity was not on top. */
    private boolean openPending = false;
    private DeviceInfo deviceInfo;
    /** A new account was registered: the main screen offers to tell friends its address. */
    private boolean showRegShare;

    /**
     * Posted by DelayedSplashAccessEvent after BaseSettingsActivity.getSplashDelay milliseconds.
     */
    private final Runnable splashTimeoutTask = new Runnable() {

        @Override
        public void run() {
            // Routing runs before the flag is set, so this first pass may take the logout branch.
            routeOnStart();
            delayPassed = true;
        }
    };

    @Override
    @SuppressLint("NewApi")
    @UseCaseAnalytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        dataManager = CommonDataManager.from(getApplicationContext());
        // Requests the splash-location interstitial; the fragment it adds is looked up later under
        // the tag "INTERSTITIAL" in openOrWaitForInterstitial.
        InterstitialsFragment.showInterstitial(this, new SelectInterstitial.Params(Advertising.Location.SPLASH), true);
        accountManager = Authenticator.getAccountManagerWrapper(this);
        // post the delayed access event on a fresh start or when the delay had not passed before
        // the restore
        if (savedInstanceState == null || !savedInstanceState.getBoolean(EXTRA_POST_RESUME_ACCESSED)) {
            // Example: after a rotation that happened once the task had run, the saved flag is
            // true and nothing is posted; a restore before the delay passed posts the event again.
            sendAccessEvent(new DelayedSplashAccessEvent(getAccessorFragment()));
        }
        new StartupTask(getContext()).run();
        deviceInfo = DeviceInfoProvider.from(this).getDeviceInfo();
        String useCaseParam = String.valueOf("");
        // The use-case log is skipped only when the instance is a DetachedContext, the same guard
        // the no-accounts dialog relies on once it is detached.
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logUseCase(MailListUseCase.SPLASHSCREEN_ONCREATE, useCaseParam);
        }
    }

    private static final String EXTRA_POST_RESUME_ACCESSED = "extra_post_resume_accessed";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key to decide whether the delayed event must be
        // posted again.
        outState.putBoolean(EXTRA_POST_RESUME_ACCESSED, delayPassed);
    }

    /**
     * Intentionally empty: the splash itself imposes no access requirement, and each event carries
     * its own checks.
     */
    @Override
    protected void checkAccess() throws AccessibilityException {
    }

    @Nullable
    public Boolean isNotificationsEnabled() {
        // Below API 24 (N) the value is null, so the launch analytics records the string "null"
        // via String.valueOf.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? NotificationManagerCompat.from(this).areNotificationsEnabled() : null;
    }

    @Analytics
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Queues an app-start request through the shared request arbitor rather than sending it
        // inline.
        RequestArbitor.from(getApplicationContext()).enqueue(new SendAppStartCommand(getApplicationContext(), null));
        // The preference defaults to true, and sendInstallAnalytics writes false, so the install
        // event is logged only while the flag is unset.
        if (isFirstLaunch()) {
            sendInstallAnalytics();
        }
        // LinkedHashMap keeps the parameters in insertion order for the logged event.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Orientation", String.valueOf(getOrientationStr()));
        params.put("Mailboxes_connected", String.valueOf(getAccountsCount()));
        params.put("Mailboxes_domains", String.valueOf(getAccountsDomains()));
        params.put("Threads", String.valueOf(isThreadsEnabled()));
        params.put("areNotificationsEnabled", String.valueOf(isNotificationsEnabled()));
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("AppLaunch_State", params);
        }
    }

    @Analytics
    private void sendInstallAnalytics() {
        // The flag is cleared before logging, so a failure during logging does not cause a second
        // install event.
        PreferenceManager.getDefaultSharedPreferences(SplashScreenActivity.this).edit().putBoolean("app_first_launch", false).apply();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Version", String.valueOf(getAppVersion()));
        params.put("Platform", String.valueOf(getPlatform()));
        params.put("OS_Version", String.valueOf(getOsVersion()));
        params.put("Language", String.valueOf(getLanguage()));
        params.put("Device_Model", String.valueOf(getDeviceName()));
        params.put("getRegion", String.valueOf(getRegion()));
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("AppInstall_State", params);
        }
    }

    private boolean isFirstLaunch() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_first_launch", true);
    }

    @Keep
    private String getAppVersion() {
        return deviceInfo.getAppVersion();
    }

    @Keep
    private String getPlatform() {
        return deviceInfo.getOs();
    }

    @Keep
    private String getOsVersion() {
        return deviceInfo.getOsVersion();
    }

    @Keep
    private String getLanguage() {
        return deviceInfo.getLanguage();
    }

    @Keep
    private String getDeviceName() {
        return DeviceInfo.getDeviceName();
    }

    @Keep
    private String getRegion() {
        return deviceInfo.getCountry();
    }

    @Keep
    private String getOrientationStr() {
        // Any orientation value other than ORIENTATION_PORTRAIT, including undefined, is reported
        // as "Landscape".
        return getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape";
    }

    @Keep
    private int getAccountsCount() {
        return dataManager.getAccounts().size();
    }

    @Keep
    private String getAccountsDomains() {
        // One domain per account in list order, with duplicates kept. With no accounts the joined
        // result is empty.
        List<String> domains = new ArrayList<>();
        for (MailboxProfile profile : dataManager.getAccounts()) {
            domains.add(Authenticator.getDomain(profile.getLogin()));
        }
        return TextUtils.join(",", domains);
    }

    @Keep
    private boolean isThreadsEnabled() {
        // Each iteration overwrites the result, so this reports the thread setting of the last
        // account in the list, or false when there are no accounts.
        boolean threadsEnabled = false;
        for (MailboxProfile profile : dataManager.getAccounts()) {
            threadsEnabled = ThreadPreferenceActivity.isThreadsEnabled(this, profile);
        }
        return threadsEnabled;
    }

    /**
     * Receives the getAuthToken result started by authenticateAccount. On success it stores the
     * login and re-runs authenticateOrStart, which now selects the matching stored account or asks
     * for a token again. Both failure kinds finish the splash.
     */
    final AccountManagerCallback<Bundle> signInCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            new AccountCallbackHandler(future) {

                @Override
                public void onSuccess(String login) {
                    SplashScreenActivity.this.login = login;
                    authenticateOrStart();
                }

                @Override
                public void onAuthFail() {
                    SplashScreenActivity.this.finish();
                }

                @Override
                public void onNetworkException() {
                    SplashScreenActivity.this.finish();
                }
            };
        }
    };

    /**
     * Receives the addAccount result from startSignIn or startAccountSignIn. On success it reads
     * the "show_reg_share" flag from the handler's result bundle, and openSlideStack later
     * forwards it to the main screen. Failures finish the splash.
     */
    final AccountManagerCallback<Bundle> loginCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            new AccountCallbackHandler(future) {

                @Override
                public void onSuccess(String login) {
                    showRegShare = mResult.getBoolean("show_reg_share");
                    onSignInSuccess();
                }

                @Override
                public void onAuthFail() {
                    SplashScreenActivity.this.finish();
                }

                @Override
                public void onNetworkException() {
                    SplashScreenActivity.this.finish();
                }
            };
        }
    };

    private void startSignIn(String login, String emailServiceType) {
        Bundle options = new Bundle();
        // Passes the logout login and service type to the add-account flow as options.
        // startAccountSignIn passes none.
        options.putString("add_account_login", login);
        options.putString("EMAIL_SERVICE_TYPE", emailServiceType);
        accountManager.addAccount("tormail.pelraro.ru", "ru.pelraro", null,
                options, this, loginCallback, null);
        // Zero animation ids suppress the transition into the account screen.
        overridePendingTransition(0, 0);
    }

    private void startAccountSignIn() {
        accountManager.addAccount("tormail.pelraro.ru", "ru.pelraro",
                null, null, this, loginCallback, null);
        overridePendingTransition(0, 0); // override the default push anim-n.
    }

    private void authenticateAccount(String login) {
        // A null or empty argument falls back to the login field, e.g. SetAccountSignInEvent
        // passing an empty login uses the stored one.
        login = TextUtils.isEmpty(login) ? this.login : login;
        Account account = new Account(login, "tormail.pelraro.ru");
        accountManager.getAuthToken(account, "ru.pelraro", null,
                this, signInCallback, null);
        overridePendingTransition(0, 0); // override the default push anim-n.
    }

    private void routeOnStart() {
        // Set by startLogoutFlow; lower-cased so it compares with stored logins in
        // selectAccountForLogin.
        String login = getIntent().getStringExtra("account_login");
        if (login != null) {
            this.login = login.toLowerCase();
        }
        ensureDistributor();
        if (!dataManager.isAllAccountsInAccountManager()) {
            // Raised when some stored accounts are missing from the account manager. State loss is
            // allowed because this runs from a delayed handler callback, which may fire after the
            // state was saved.
            getSupportFragmentManager().beginTransaction().add(new NoAccountsDialogFragment(), NoAccountsDialogFragment.TAG).commitAllowingStateLoss();
        } else {
            MailboxProfile profile = dataManager.getMailboxContext().getProfile();
            if (TextUtils.equals("check_access", getIntent().getAction())) {
                // The access check uses the raw intent extra, not the lower-cased field.
                sendAccessEvent(new CheckAccessEvent(getAccessorFragment(), getIntent().getStringExtra("account_login")));
            } else if ("ru.pelraro.mailapp.ACTION_LOGOUT".equals(getIntent().getAction()) && !delayPassed) {
                // Re-runs sign-in for the logged-out login, prefilled, through loginCallback.
                String emailServiceType = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
                startSignIn(this.login, emailServiceType);
            } else if (hasMailboxProfile()) {
                if (isUnauthorized(profile.getLogin())) {
                    if (hasValidAccount()) {
                        selectFirstValidAccount();
                    } else {
                        sendAccessEvent(new SetAccountSignInEvent(this, profile));
                    }
                } else {
                    dataManager.setUpSessionInBrowser();
                    this.authenticateOrStart();
                }
            } else if (hasValidAccount()) {
                selectFirstValidAccount();
            } else {
                startAccountSignIn();
            }
        }
    }

    @Override
    public void onViewReady() {
        // Called once from openOrWaitForInterstitial and once by the interstitial fragment as
        // host, in either order. If the activity is not on top, opening is deferred to
        // onLifecycleResumed.
        if (interstitialReady) {
            if (isActivityOnTop())
                openAfterInterstitial();
            else
                openPending = true;
        } else {
            interstitialReady = true;
        }
    }

    private void openAfterInterstitial() {
        sendAccessEvent(new OpenSlideStackAccessEvent(getAccessorFragment()));

    }

    @Override
    public void onLifecycleResumed() {
        super.onLifecycleResumed();
        if (openPending) {
            // Cleared before the re-call; because interstitialReady is already true, that call
            // takes the opening branch.
            openPending = false;
            onViewReady();
        }
    }

    private void authenticateOrStart() {
        // Opens right away when there is no login to honour or when a stored account matches it;
        // otherwise an auth token is requested for it first.
        if (login == null || selectAccountForLogin()) {
            openOrWaitForInterstitial();
        } else {
            authenticateAccount(login);
        }
    }

    private boolean selectAccountForLogin() {
        for (MailboxProfile profile : dataManager.getAccounts()) {
            // Exact, case-sensitive match; the first matching profile becomes the current account.
            if (profile.getLogin().equals(login)) {
                dataManager.setAccount(profile);
                return true;
            }
        }
        return false;
    }

    private boolean hasMailboxProfile() {
        return dataManager.getMailboxContext().getProfile() != null;
    }

    private void onSignInSuccess() {
        // Reads the profile that the account manager flow left as current.
        String login = dataManager.getMailboxContext().getProfile().getLogin();
        if (isUnauthorized(login)) {
            authenticateAccount(login);
        } else {
            openSlideStack();
        }
    }

    private boolean isUnauthorized(String login) {
        // An account counts as unauthorized only when its "key_unauthorized" user data equals
        // "value_unauthorized"; missing data means authorized.
        String valueUnauthorized = Authenticator.getAccountManagerWrapper(getApplication()).getUserData(new Account(login, "tormail.pelraro.ru"), "key_unauthorized");
        return "value_unauthorized".equals(valueUnauthorized);
    }

    private void openOrWaitForInterstitial() {
        // With no interstitial fragment the main screen opens at once. Otherwise this path is one
        // half of the handshake and the interstitial's return the other.
        InterstitialsFragment fragment = (InterstitialsFragment) findFragmentByTag("INTERSTITIAL");
        // Example: with no interstitial shown, the main screen opens at once. With one, the call
        // to the host's onViewReady counts as one half, and fragment.onViewReady notifies the
        // interstitial.
        if (fragment == null) {
            openSlideStack();
        } else {
            onViewReady();
            fragment.onViewReady();
        }
    }

    private void openSlideStack() {
        // CLEAR_TOP clears activities above an existing main-screen instance. The
        // registration-share flag comes from loginCallback and defaults to false.
        startActivity(new Intent(this, SlideStackActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("show_reg_share", showRegShare));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing the splash keeps Back from returning to it.
        finish();
    }

    private void ensureDistributor() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The key's presence alone marks that the distributor has been recorded, so the event
        // fires once per preferences store.
        if (!preferences.contains("distributor_key"))
            recordDistributor(preferences);
    }

    @Analytics
    public void recordDistributor(SharedPreferences preferences) {
        // The stored value only marks the key as present; nothing reads it back here.
        preferences.edit().putString("distributor_key", "yes").apply();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Current", String.valueOf("tor"));
        params.put("First", String.valueOf(getFirstDistributor()));
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("PartnerBuild_Event", params);
        }
    }

    @Keep
    private Distributors.ValidDistributor getFirstDistributor() {
        Distributors.ValidDistributor firstDistributor = Distributors.getDistributor(this);
        // NOT_VALID is mapped to null, so the event records "null" for an unknown first
        // distributor.
        return firstDistributor == Distributors.ValidDistributor.NOT_VALID ? null : firstDistributor;
    }

    /**
     * Local data is cleared and every account is removed before a fresh splash is started with
     * CLEAR_TOP. finish only schedules destruction, so the logout helper and the push and manager
     * unregistering still run afterwards.
     */
    private void logoutAndRestart() {
        clearMailCache();
        dataManager.clearCache();
        clearLastLogin();
        removeAllAccounts();
        restartSplash();
        finish();
        LogoutHelper.onLogout(this);
        ((MailApplication)getApplicationContext()).getPushTransport().unregister();
        dataManager.unregisterAll();
    }

    private void removeAllAccounts() {
        for (Account account : accountManager.getAccountsByType("tormail.pelraro.ru")) {
            // Removal is requested without a callback or handler, so this does not wait for the
            // result.
            accountManager.removeAccount(account, null, null);
        }
    }

    private void clearLastLogin() {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Drops the remembered current login so the restarted splash does not restore it.
        preferences.remove("cur_account_login");
        preferences.apply();
    }

    private void restartSplash() {
        Intent splashIntent = createSplashIntent(this);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(splashIntent);
    }

    private void clearMailCache() {
        // Mail content is cleared through the request queue, asynchronously to this method.
        Command cmd = CommandFactory.create(new ClearMailContentCmd(getApplication(), null));
        RequestArbitor.from(getApplicationContext()).enqueue(cmd);
    }

    private boolean hasValidAccount() {
        List<MailboxProfile> accounts = dataManager.getAccounts();
        // Sorts the list that getAccounts returns by MailboxProfile's natural order;
        // selectFirstValidAccount sorts the same way, so both walk accounts in one order.
        Collections.sort(accounts);
        for (MailboxProfile profile : accounts) {
            AccountManagerWrapper wrapper = Authenticator.getAccountManagerWrapper(getApplication());
            // An account qualifies only if it is valid, is not flagged unauthorized, and is
            // present among the system accounts of the app's type.
            if (profile.isValid(accountManager) && !isUnauthorized(profile.getLogin()) && isAccountRegistered(profile, wrapper)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAccountRegistered(final MailboxProfile profile, AccountManagerWrapper wrapper) {
        // True if any system account of the app's type has a name exactly equal to the profile
        // login.
        return CollectionUtils.exists(Arrays.asList(wrapper.getAccountsByType("tormail.pelraro.ru")), new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                return isSameAccount((Account) object);
            }

            public boolean isSameAccount(Account account) {
                return account.name.equals(profile.getLogin());
            }
        });
    }

    private void selectFirstValidAccount() {
        List<MailboxProfile> accounts = dataManager.getAccounts();
        Collections.sort(accounts);
        for (MailboxProfile profile : accounts) {
            // Picks the first sorted profile that is valid and authorized, makes it current and
            // opens the main screen. If none passes, nothing is opened.
            if (profile.isValid(accountManager) && !isUnauthorized(profile.getLogin())) {
                dataManager.setAccount(profile);
                openSlideStack();
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending splash task from routing after the activity is destroyed.
        handler.removeCallbacks(splashTimeoutTask);
    }

    /**
     * Starts the splash with the logout action and the login, which routeOnStart turns into a
     * prefilled re-sign-in on its first pass. CLEAR_TOP clears activities above an existing
     * splash.
     */
    public static void startLogoutFlow(Context context, String login) {
        Intent splashIntent = createSplashIntent(context);
        splashIntent.putExtra("account_login", login);
        splashIntent.setAction("ru.pelraro.mailapp.ACTION_LOGOUT");
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(splashIntent);
    }

    public static Intent createSplashIntent(Context context) {
        return new Intent(context, SplashScreenActivity.class);
    }

    /**
     * Base for splash events that run their action through an ActionBuilderImpl bound to the
     * access callback holder and then report completion. Subclasses supply the action and may
     * adjust the builder; cancellation returns false.
     */
    abstract static class BaseSplashAccessEvent extends FragmentAccessEvent<AccessorFragment> {

        private static final long serialVersionUID = 8837108892653391093L;

        protected BaseSplashAccessEvent(AccessorFragment infoFragment) {
            super(infoFragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            AccessorFragment fragment = getFragmentOrThrow();
            // The fragment and data manager are looked up first, so the action is built only when
            // both are available.
            prepareBuilder(accessCallBackHolder, getDataManagerOrThrow()).doAction(getAction(fragment));
            onEventComplete();
        }

        protected ActionBuilderImpl<?> prepareBuilder(AccessCallBackHolder accessCallBackHolder, CommonDataManager dataManager) {
            return new ActionBuilderImpl<>(dataManager.getApplicationContext(), dataManager).withAccessCallBack(accessCallBackHolder);
        }

        @NonNull
        protected abstract ActionBuilder.AccessAction getAction(AccessorFragment fragment);

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    /**
     * Opens the main screen through the access machinery using the default builder, so the
     * authorized-access check stays on.
     */
    static class OpenSlideStackAccessEvent extends BaseSplashAccessEvent {

        private static final long serialVersionUID = 6950053165241164469L;

        protected OpenSlideStackAccessEvent(AccessorFragment infoFragment) {
            super(infoFragment);
        }

        @Override
        public boolean onCancelled() {
            return false;
        }

        @NonNull
        @Override
        protected ActionBuilder.AccessAction getAction(final AccessorFragment fragment) {
            return new ActionBuilder.AccessAction() {
                @Override
                public void run() throws AccessibilityException {
                    ((SplashScreenActivity) fragment.getActivity()).openSlideStack();
                }
            };
        }
    }

    /**
     * Verifies access for the intent's login with AuthAccess before opening the main screen. If
     * checkAccess throws, the main screen is not opened and completion is not reported.
     */
    static class CheckAccessEvent extends FragmentAccessEvent<AccessorFragment> {

        private final String mLogin;

        protected CheckAccessEvent(AccessorFragment infoFragment, String login) {
            super(infoFragment);
            mLogin = login;
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
            // A fresh context for that login, independent of the data manager's current profile.
            BaseMailboxContext mailboxContext = new BaseMailboxContext(new MailboxProfile(mLogin));
            new AuthAccess(getAppContextOrThrow(), mailboxContext).checkAccess();
            ((SplashScreenActivity) getFragmentOrThrow().getActivity()).openSlideStack();
            onEventComplete();
        }

    }

    static class DelayedSplashAccessEvent extends BaseSplashAccessEvent {

        private static final long serialVersionUID = 6950053165241164469L;

        protected DelayedSplashAccessEvent(AccessorFragment infoFragment) {
            super(infoFragment);
        }

        @Override
        protected ActionBuilderImpl<?> prepareBuilder(AccessCallBackHolder accessCallBackHolder, CommonDataManager dataManager) {
            // Turns off the authorized-access check, so the splash timer starts even when no
            // account is authorized yet.
            return super.prepareBuilder(accessCallBackHolder, dataManager).withoutAuthorizedAccessCheck();
        }

        @NonNull
        @Override
        protected ActionBuilder.AccessAction getAction(final AccessorFragment fragment) {
            return new ActionBuilder.AccessAction() {

                @Override
                public void run() {
                    SplashScreenActivity activity = (SplashScreenActivity) fragment.getActivity();
                    // Hides the progress bar and text, then schedules routing after the delay
                    // configured in settings.
                    activity.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    activity.findViewById(R.id.textView1).setVisibility(View.GONE);
                    activity.handler.postDelayed(activity.splashTimeoutTask, BaseSettingsActivity.getSplashDelay(activity));
                }
            };
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    /**
     * Blocking dialog shown when stored accounts are missing from the account manager: Continue
     * logs out every account and restarts the splash, and Cancel closes the splash. Both choices
     * are logged.
     */
    @SuppressLint("ValidFragment")
    public static class NoAccountsDialogFragment extends DialogFragment {

        public static final String TAG = "tag_no_accounts_dialog";

        public NoAccountsDialogFragment() {
            // Back and outside taps cannot dismiss it; one of the two buttons must be pressed.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final CompatDialog.Builder builder = new CompatDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.error));
            builder.setMessage(getString(R.string.error_no_profiles_message));
            builder.setPositiveButton(getString(R.string.dialog_continue), new DialogInterface.OnClickListener() {

                @Analytics
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((SplashScreenActivity) getActivity()).logoutAndRestart();
                    // After logoutAndRestart the fragment may already be detached; a
                    // DetachedContext then makes the logging below skip.
                    Context context = NoAccountsDialogFragment.this.isAdded() ? NoAccountsDialogFragment.this.getActivity() : new DetachedContext();
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("Action", String.valueOf("Continue"));
                    if (!(context instanceof DetachedContext)) {
                        AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("NoAccountInAccountManager_Action", params);
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Analytics
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The splash finishes before the choice is logged, so logging uses the same
                    // added-or-detached test for its context.
                    getActivity().finish();
                    Context context = NoAccountsDialogFragment.this.isAdded() ? NoAccountsDialogFragment.this.getActivity() : new DetachedContext();
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("Action", String.valueOf("Cancel"));
                    if (!(context instanceof DetachedContext)) {
                        AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("NoAccountInAccountManager_Action", params);
                    }
                }
            });
            return builder.createDialog().asDialog();
        }
    }

    /**
     * Offered when the current profile is unauthorized and no other account qualifies. Sign-in
     * re-authenticates that profile's login, while cancel starts adding a new account.
     */
    static class SetAccountSignInEvent extends SetAccountEvent<SplashScreenActivity> {

        private static final long serialVersionUID = -8353169265988414299L;

        public SetAccountSignInEvent(SplashScreenActivity fragment, MailboxProfile profile) {
            super(fragment, profile);
        }

        @Override
        public void onSignInButtonClick() {
            getActivity().authenticateAccount(getLogin());
        }

        @Override
        public void onCancelButtonClick() {
            getActivity().startAccountSignIn();
        }
    }
}

package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.awaitNextStarted;
import static ru.pelraro.JobTestSupport.clickRow;
import static ru.pelraro.JobTestSupport.draw;
import static ru.pelraro.JobTestSupport.openAccountList;
import static ru.pelraro.JobTestSupport.openPhoneSignIn;
import static ru.pelraro.JobTestSupport.openSettings;
import static ru.pelraro.JobTestSupport.find;
import static ru.pelraro.JobTestSupport.findText;
import static ru.pelraro.JobTestSupport.startGreenMail;
import static ru.pelraro.JobTestSupport.startSplash;
import static ru.pelraro.JobTestSupport.subjects;
import static ru.pelraro.JobTestSupport.useAccount;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.SystemAccountManager;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailapp.MailRuLoginActivity;
import ru.pelraro.mailapp.SplashRoutingTest;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.ui.SlideStackActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.MailsFragment;
import unnamed.SectionedMenuAdapter;
import unnamed.ServiceChooserFragment;
import unnamed.SmsLoginFragment;

/**
 * The sign-in and account jobs from their starts: the login screen as the authenticator opens it
 * (also the new sign-in of an unauthorized account, against GreenMail on the ports
 * assets/providers.json names for example.test; other domains over HTTP), the password of a
 * protected folder, and account switching in the account list and sign-out on the main screen
 * over HTTP against the mail API stand-in, and picking an account already on the device.
 * The launcher cases start at the splash screen with the system's account manager
 * ({@link SystemAccountManager}): sign-in after a refused password and by phone, the code by SMS
 * or by a call, an unauthorized account, also by phone, back to the service chooser
 * and log-out.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {

    /**
     * The account type for every Account built here and for the lookups in accounts().
     */
    private static final String TYPE = "tormail.pelraro.ru";
    private static final String LOGIN = "user@example.test";
    /** The seed accounts of the mail API stand-in. */
    private static final String USER = "user@example.test";
    /**
     * The second seed account; signedInOverHttp adds it but leaves USER current.
     */
    private static final String FRIEND = "friend@example.test";

    /**
     * New for each test: a sign-in's background work that outlives its test (the app keeps
     * syncing the account it signed in) is refused by the next test's server on the same ports.
     */
    private final String mPassword = "secret" + System.nanoTime();
    /**
     * Stays null unless a test starts GreenMail, which tearDown checks before stopping it.
     */
    private GreenMail mGreenMail;
    /**
     * Set by startApiServer; requestCodeByPhone and the phone tests read the codes it records.
     */
    private MailApiServer mServer;
    private Context mContext;
    /**
     * Set from the binder thread by onResult, or by onError, which stores only the error code
     * under KEY_ERROR_CODE; it stays null until the authenticator answers.
     */
    private Bundle mAuthenticatorResult;

    @Before
    public void setUp() {
        // The application context used for AccountManager, CommonDataManager and string resources
        // in every test.
        mContext = RuntimeEnvironment.getApplication();
    }

    /** GreenMail on the ports providers.json gives example.test, with the user of LOGIN. */
    private void startMailServer() throws Exception {
        mGreenMail = startGreenMail(LOGIN, mPassword);
    }

    @After
    public void tearDown() {
        // Both servers are stopped so that the next test can bind the same ports.
        if (mGreenMail != null) {
            mGreenMail.stop();
        }
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * The folder list that a new current account loads: the sign-in is over only once it is
     * stored, so none of it reaches the next test's server on the same ports.
     */
    private void waitForFolders(final String login) throws Exception {
        final CommonDataManager dataManager = CommonDataManager.from(mContext);
        // An inbox entry for login in the folders cache means the folder sync has finished storing
        // its result.
        await(() -> dataManager.getCache().getFoldersCache().get(MailBoxFolder.FOLDER_ID_INBOX, login) != null);
    }

    /** The login screen as AccountManager.addAccount opens it through the authenticator. */
    private ActivityController<MailRuLoginActivity> openLogin() throws Exception {
        // setupService creates the service and runs its onCreate, giving the Authenticator a
        // working Context.
        AuthenticationService service = Robolectric.setupService(AuthenticationService.class);
        // Stands in for the system's binder response; onRequestContinued does nothing because the
        // flow continues in the activity that the returned intent opens.
        IAccountAuthenticatorResponse.Stub callback = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                mAuthenticatorResult = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                mAuthenticatorResult = new Bundle();
                mAuthenticatorResult.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
            }
        };
        // Called directly, as AccountManager would call it: account type, auth token type
        // "ru.pelraro", no required features and no options; the answer carries an intent to the
        // login screen rather than an account.
        Bundle started = new Authenticator(service).addAccount(new AccountAuthenticatorResponse(callback),
                TYPE, "ru.pelraro", null, null);
        Intent intent = started.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(Authenticator.ACTION_LOGIN, intent.getAction());
        ActivityController<MailRuLoginActivity> controller = Robolectric.buildActivity(MailRuLoginActivity.class, intent).setup();
        // Runs the fragment transactions posted during setup, so that screen() finds the login
        // fragment under its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static View screen(MailRuLoginActivity activity) {
        // The login activity swaps fragments under one tag; a fragment of any other class fails
        // the assertion, whose message names it.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("login_fragment_tag");
        assertTrue(String.valueOf(fragment), fragment instanceof LoginScreenFragment);
        return fragment.getView();
    }

    private static Button buttonWithText(View view, String text) {
        // Depth-first search that returns the first Button whose text equals text, or null;
        // contentEquals also matches styled CharSequence text.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = buttonWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void signIn(MailRuLoginActivity activity, String login, String password) {
        // Both fields are filled before the click, so the sign-in button reads the new values.
        View screen = screen(activity);
        ((EditText) screen.findViewById(R.id.email)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        buttonWithText(screen, mContext.getString(R.string.sign_in)).performClick();
    }

    private static String error(MailRuLoginActivity activity) {
        TextView error = (TextView) screen(activity).findViewById(R.id.error_login);
        // Null while the error view is hidden, so await(() -> error(activity) != null) waits for
        // the server's answer.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private Account[] accounts() {
        // Filtered by TYPE, so the "com.google" device account in
        // backFromLoginFormShowsChooserWithDeviceAccount is never counted.
        return AccountManager.get(mContext).getAccountsByType(TYPE);
    }

    @Test
    public void signInToImapAccountAddsItAndFinishesWithIt() throws Exception {
        // The server is started first so that the IMAP check behind the sign-in can connect.
        startMailServer();
        final MailRuLoginActivity activity = openLogin().get();
        signIn(activity, LOGIN, mPassword);
        // A successful sign-in finishes the activity; the assertions below check what it left: one
        // account with its user data, the activity result and the authenticator's answer.
        await(() -> activity.isFinishing());

        Account[] accounts = accounts();
        assertEquals(1, accounts.length);
        assertEquals(LOGIN, accounts[0].name);
        AccountManager manager = AccountManager.get(mContext);
        assertEquals("DEFAULT", manager.getUserData(accounts[0], "type"));
        assertEquals("IMAP", manager.getUserData(accounts[0], "transport_type"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(LOGIN, shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertNotNull(mAuthenticatorResult);
        assertEquals(LOGIN, mAuthenticatorResult.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(TYPE, mAuthenticatorResult.getString(AccountManager.KEY_ACCOUNT_TYPE));
        // Waits for the folder sync so that it ends inside this test.
        waitForFolders(LOGIN);
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
        startMailServer();
        final MailRuLoginActivity activity = openLogin().get();
        // Empty and malformed fields are refused before any request, so the error is read at once
        // without await.
        signIn(activity, LOGIN, "");
        assertEquals(mContext.getString(R.string.password_empty), error(activity));
        signIn(activity, "", mPassword);
        assertEquals(mContext.getString(R.string.login_invalid_email), error(activity));

        // A wrong password needs a server round trip, hence the wait before reading the error.
        signIn(activity, LOGIN, "wrong");
        await(() -> error(activity) != null);
        assertEquals(mContext.getString(R.string.invalid_login), error(activity));
        // A refused sign-in leaves the screen open and adds no account.
        assertFalse(activity.isFinishing());
        assertEquals(0, accounts().length);
    }

    /** The mail API stand-in, from the given seed (null: its own), as the app's API host. */
    private void startApiServer(String seed) throws Exception {
        mServer = seed == null ? new MailApiServer() : new MailApiServer(new ByteArrayInputStream(seed.getBytes("UTF-8")));
        // Rewrites the app's API scheme and host preferences so that requests reach this server.
        useApiServer(mContext, mServer);
    }

    // Over HTTP: a login outside direct_auth_domains is checked by the mail API's login
    @Test
    public void signInOverHttpChecksThePasswordOnTheServer() throws Exception {
        final String login = "new@example.org";
        // Seeds one account whose password this test later types, with a single system Inbox for
        // the sync after sign-in to store.
        startApiServer("{\"accounts\": [{\"login\": \"" + login + "\", \"password\": \"secret3\","
                + " \"folders\": [{\"id\": 0, \"name\": \"Inbox\", \"system\": true}]}]}");
        final MailRuLoginActivity activity = openLogin().get();
        signIn(activity, login, "wrong");
        await(() -> error(activity) != null);
        assertEquals(mContext.getString(R.string.invalid_login), error(activity));
        assertEquals(0, accounts().length);

        // The same screen is used again after the refusal; the earlier error must not block a
        // second attempt.
        signIn(activity, login, "secret3");
        await(() -> activity.isFinishing());
        assertEquals(1, accounts().length);
        assertEquals("HTTP", AccountManager.get(mContext).getUserData(accounts()[0], "transport_type"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(login, mAuthenticatorResult.getString(AccountManager.KEY_ACCOUNT_NAME));
        // The new account also becomes the current one in the data manager.
        assertEquals(login, CommonDataManager.from(mContext).getMailboxContext().getProfile().getLogin());
        waitForFolders(login);
    }

    /** The seed accounts of the mail API stand-in, signed in over HTTP, the first one current. */
    private CommonDataManager signedInOverHttp() throws Exception {
        startApiServer(null);
        final CommonDataManager dataManager = CommonDataManager.from(mContext);
        // Each row is a login and a password; every profile is added with DEFAULT type and HTTP
        // transport as its user data.
        String[][] accounts = {{USER, "secret1"}, {FRIEND, "secret2"}};
        MailboxProfile[] profiles = new MailboxProfile[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            profiles[i] = new MailboxProfile(accounts[i][0], accounts[i][1]);
            addAccount(mContext, profiles[i], "type", Authenticator.Type.DEFAULT.toString(),
                    "transport_type", MailboxProfile.TransportType.HTTP.toString());
        }
        // RefreshAccounts loads the added accounts asynchronously; the wait on FRIEND ensures
        // setAccount receives a loaded account, not null.
        dataManager.submitRequest(new RefreshAccounts(mContext, Arrays.asList(profiles)));
        await(() -> dataManager.getAccount(FRIEND) != null);
        // USER is made current explicitly, so every test starts from the same current account
        // whatever order the refresh used.
        dataManager.setAccount(dataManager.getAccount(USER));
        return dataManager;
    }

    private static int position(ListAdapter adapter, String wanted) {
        // Compares each item's String.valueOf with wanted and returns the first match, or -1;
        // signOut relies on the menu item's text form being its label.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (wanted.equals(String.valueOf(adapter.getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** The sign-out item of the folder slide, then OK in its dialog. */
    private void signOut(final SlideStackActivity main) throws Exception {
        final String quit = mContext.getString(R.string.contactlistmenu_quit);
        FoldersFragment folders = null;
        // Scans every attached fragment; if several are FoldersFragments, the last one wins.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FoldersFragment) {
                folders = (FoldersFragment) fragment;
            }
        }
        ListView list = (ListView) folders.getView().findViewById(R.id.folder_list);
        int exit = position(list.getAdapter(), quit);
        // Checks that the matched row is a menu entry and not a folder that happens to share the
        // label.
        assertTrue(list.getAdapter().getItem(exit) instanceof SectionedMenuAdapter.MenuItem2);
        // A null view still runs the list's OnItemClickListener for that position.
        list.performItemClick(null, exit, exit);
        // Idling lets the confirmation dialog fragment attach before it is looked up by its
        // "ExitDialog" tag.
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment dialog =
                (android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ExitDialog");
        // OK is found by its label in the dialog's window; the idle after it lets the sign-out
        // apply.
        buttonWithText(dialog.getDialog().getWindow().getDecorView(), mContext.getString(R.string.ok)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchAccountThenSignOutEach() throws Exception {
        final String first = USER;
        final String second = FRIEND;
        final CommonDataManager dataManager = signedInOverHttp();
        final SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        // the account list on the main screen, a click on the second account
        ListView list = (ListView) openAccountList(main).getView().findViewById(R.id.account_list);
        int row = 0;
        // No bound on the scan: the second account's row must be in the list.
        while (!second.equals(((MailboxProfile) list.getAdapter().getItem(row)).getLogin())) {
            row++;
        }
        list.performItemClick(null, row, row);
        // The switch is checked right after the click with no await, so it must apply
        // synchronously.
        assertEquals(second, dataManager.getMailboxContext().getProfile().getLogin());

        // Signing out the current second account falls back to the first, and the main screen
        // stays open.
        signOut(main);
        assertEquals(first, dataManager.getMailboxContext().getProfile().getLogin());
        assertEquals(1, accounts().length);
        assertEquals(first, accounts()[0].name);
        assertFalse(main.isFinishing());

        // Signing out the last account finishes the main screen and starts the splash with the
        // logout action, naming the login just removed.
        signOut(main);
        assertEquals(0, accounts().length);
        assertTrue(main.isFinishing());
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("ru.pelraro.mailapp.ACTION_LOGOUT", splash.getAction());
        assertEquals(first, splash.getStringExtra("account_login"));
    }

    // The add-account row at the foot of the account list opens the login screen through the
    // account manager, as the system does; the IMAP account signed in there lists its inbox without a
    // pull-to-refresh
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void addAccountRowSignsInAnAccountThatListsItsInbox() throws Exception {
        // The HTTP accounts come first so that the main screen opens with a current account.
        signedInOverHttp();
        final String added = "new@example.test";
        // An example.test address goes over IMAP to GreenMail, with this test's fresh password.
        mGreenMail = startGreenMail(added, mPassword);
        for (String subject : new String[]{"First news", "Second news"}) {
            // Two messages are delivered over SMTP before the sign-in so that the new inbox has
            // known subjects.
            GreenMailUtil.sendTextEmail(added, FRIEND, subject, "x", mGreenMail.getSmtp().getServerSetup());
        }
        final SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        View list = openAccountList(main).getView().findViewById(R.id.account_list);
        ((View) findText(list, mContext.getString(R.string.account_add)).getParent()).performClick();
        Intent next = awaitNextStarted(main);
        assertEquals(MailRuLoginActivity.class.getName(),
                mContext.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        // open starts the intent's activity through the SystemAccountManager shadow this test
        // configures and returns it.
        signIn((MailRuLoginActivity) SystemAccountManager.open(next), added, mPassword);
        final MailsFragment mails = find(main, MailsFragment.class);
        // the screen is drawn as the system draws it: the list's end row asks again for the inbox
        // once the folder sync has told its count
        await(() -> {
            draw(main);
            // The test ends only when both subjects are listed and no request is active, so no
            // sync outlives it.
            return subjects(mails).containsAll(Arrays.asList("First news", "Second news"))
                    && RequestArbitor.from(mContext).hasNoActiveRequests();
        });
    }

    // An account marked unauthorized is sent back to the login screen by the authenticator
    @Test
    public void unauthorizedAccountSignsInAgain() throws Exception {
        startMailServer();
        // User data as a signed-in IMAP account would have it, plus the unauthorized flag; the
        // stored password "old" is not GreenMail's.
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        userData.putString("transport_type", MailboxProfile.TransportType.IMAP.toString());
        userData.putString("key_unauthorized", "value_unauthorized");
        final Account account = new Account(LOGIN, TYPE);
        AccountManager.get(mContext).addAccountExplicitly(account, "old", userData);

        // getAuthToken for an unauthorized account answers with an intent to the login screen
        // instead of a token; no response object is needed for that.
        Bundle started = new Authenticator(Robolectric.setupService(AuthenticationService.class))
                .getAuthToken(null, account, "ru.pelraro", null);
        Intent intent = started.getParcelable(AccountManager.KEY_INTENT);
        final MailRuLoginActivity activity = Robolectric.buildActivity(MailRuLoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The login screen opens filled with the account's login.
        assertEquals(LOGIN, ((EditText) screen(activity).findViewById(R.id.email)).getText().toString());
        signIn(activity, LOGIN, mPassword);
        await(() -> activity.isFinishing());
        AccountManager manager = AccountManager.get(mContext);
        // A successful sign-in stores the new password and drops the unauthorized flag.
        assertEquals(mPassword, manager.getPassword(account));
        assertEquals(null, manager.getUserData(account, "key_unauthorized"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        waitForFolders(LOGIN);
    }

    // A password-protected folder opens once its password is given
    @Test
    public void protectedFolderAsksForItsPassword() throws Exception {
        final CommonDataManager dataManager = signedInOverHttp();
        final SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        // how an access check that the server refused for the folder reaches the screen
        MailBoxFolder folder = new MailBoxFolder();
        // Id 2 is the key under which getFolderLogin(2) is read below.
        folder.setId(2L);
        folder.setName("Private");
        folder.setAccountName(USER);
        // A one-element array so the anonymous callback can record the retry.
        final boolean[] retried = {false};
        main.onFolderAccessDenied(new AccessCallBack() {
            @Override
            public void onAccessed() {
                retried[0] = true;
            }

            @Override
            public boolean onCancelled() {
                return false;
            }

            @Override
            public void onAccessDenied() {
            }
        }, folder);
        // The password dialog appears asynchronously, so the test waits for its tag before reading
        // it.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("FolderPassword") != null);
        android.support.v4.app.DialogFragment dialog =
                (android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FolderPassword");
        View window = dialog.getDialog().getWindow().getDecorView();
        ((EditText) findFirst(window, EditText.class)).setText("folderpw");
        buttonWithText(window, mContext.getString(R.string.ok)).performClick();
        // onAccessed runs once the given password is accepted.
        await(() -> retried[0]);
        // The password is kept for folder 2 in the mailbox context, and the dialog is gone.
        assertEquals("folderpw", dataManager.getMailboxContext().getFolderLogin(2).getPassword());
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("FolderPassword"));
    }

    // An account already on the device is picked and signed in through the login screen
    @Test
    public void pickedAccountOpensItsLogin() {
        // Logins are listed as FRIEND, then USER, so position 1 below picks USER.
        Intent start = new Intent(mContext.getString(R.string.action_account_picker))
                .putExtra("accounts", new String[]{FRIEND, USER});
        AccountManagerPickerActivity picker = Robolectric.buildActivity(AccountManagerPickerActivity.class, start).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.accounts_list);
        list.performItemClick(null, 1, 1);

        // Picking an account asks the login screen for that login and skips the service chooser.
        Intent login = shadowOf(picker).getNextStartedActivity();
        assertEquals(Authenticator.ACTION_LOGIN, login.getAction());
        assertEquals(USER, login.getStringExtra("add_account_login"));
        assertTrue(login.getBooleanExtra("skip_service_chooser", false));
        // Feeding OK back to the picker makes it finish and return the chosen login as
        // selected_account.
        shadowOf(picker).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(USER, shadowOf(picker).getResultIntent().getStringExtra("selected_account"));
    }

    /** The login screen the launcher opens through the account manager, without an account. */
    private MailRuLoginActivity loginFromLauncher(SplashScreenActivity splash) throws Exception {
        // With no account on the device, the splash's next activity is the login screen, opened
        // through the shadow account manager.
        return (MailRuLoginActivity) SystemAccountManager.open(awaitNextStarted(splash));
    }

    // From the launcher over HTTP: a refused password, then the right one
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void signInFromLauncherAfterWrongPassword() throws Exception {
        final String login = "new@example.org";
        startApiServer("{\"accounts\": [{\"login\": \"" + login + "\", \"password\": \"secret3\","
                + " \"folders\": [{\"id\": 0, \"name\": \"Inbox\", \"system\": true}]}]}");
        SplashScreenActivity splash = startSplash();
        final MailRuLoginActivity activity = loginFromLauncher(splash);
        signIn(activity, login, "wrong");
        await(() -> error(activity) != null);
        // A second attempt with the seeded password, on the same screen after the refusal.
        signIn(activity, login, "secret3");
        await(() -> activity.isFinishing());

        // After the sign-in, the splash goes on to the main screen.
        assertEquals(SlideStackActivity.class.getName(), awaitNextStarted(splash).getComponent().getClassName());
        waitForFolders(login);
        CommonDataManager dataManager = CommonDataManager.from(mContext);
        assertEquals(login, dataManager.getMailboxContext().getProfile().getLogin());
        // the attempt's account, had its removal waited for the lock, would go now
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
        // Once the requests have drained, exactly the signed-in account remains.
        assertEquals(1, accounts().length);
        assertNotNull(dataManager.getAccount(login));
    }

    /**
     * A phone (SMS) account of the mail API stand-in, marked unauthorized: the launcher's dialog,
     * then its "Sign in", which starts the login screen.
     */
    private SplashScreenActivity launchUnauthorizedPhoneAccount(String login) throws Exception {
        // The seed's phone number matches the one stored on the device account below.
        startApiServer("{\"accounts\": [{\"login\": \"" + login + "\", \"password\": \"secret3\", \"phone\": \"+10000000003\","
                + " \"folders\": [{\"id\": 0, \"name\": \"Inbox\", \"system\": true}]}]}");
        // Puts the account on the device with SMS type, HTTP transport, its phone number, the
        // unauthorized flag and the password "old", which later checks expect to stay or change.
        useAccount(mContext, new MailboxProfile(login, "old"), "type", Authenticator.Type.SMS.toString(),
                "transport_type", MailboxProfile.TransportType.HTTP.toString(), "phone_number", "+10000000003",
                "key_unauthorized", "value_unauthorized");
        SplashScreenActivity splash = startSplash();
        // The splash answers an unauthorized account with a dialog, shown asynchronously.
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Its "Sign in" button starts the login screen, which the caller picks up with
        // awaitNextStarted.
        buttonWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), mContext.getString(R.string.sign_in)).performClick();
        return splash;
    }

    // From the launcher: a phone account of the main domain, unauthorized, gets the password
    // form; a refused password leaves the account as it was
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void unauthorizedPhoneAccountKeepsItsTypeAfterARefusedPassword() throws Exception {
        final String login = "pat@pelraro.ru";
        final MailRuLoginActivity activity = loginFromLauncher(launchUnauthorizedPhoneAccount(login));
        signIn(activity, login, "wrong");
        await(() -> error(activity) != null);
        assertEquals(mContext.getString(R.string.invalid_login), error(activity));

        Account account = new Account(login, TYPE);
        AccountManager manager = AccountManager.get(mContext);
        // A refused password leaves the type, the flag and the old password as they were.
        assertEquals("SMS", manager.getUserData(account, "type"));
        assertEquals("value_unauthorized", manager.getUserData(account, "key_unauthorized"));
        assertEquals("old", manager.getPassword(account));
        // Lets the sign-in requests drain so that none reach the next test's server.
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
    }

    // From the launcher: the only account, unauthorized, is asked to sign in again
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void unauthorizedAccountFromLauncherSignsInAgain() throws Exception {
        startMailServer();
        useAccount(mContext, new MailboxProfile(LOGIN, "old").switchTransport(MailboxProfile.TransportType.IMAP),
                "type", Authenticator.Type.DEFAULT.toString(), "transport_type", MailboxProfile.TransportType.IMAP.toString(),
                "key_unauthorized", "value_unauthorized");
        SplashScreenActivity splash = startSplash();
        // Waits for either a dialog or a started activity, then asserts that nothing started, so
        // that a splash going straight on fails here rather than timing out.
        await(() -> ShadowDialog.getLatestDialog() != null || shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        buttonWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), mContext.getString(R.string.sign_in)).performClick();

        final MailRuLoginActivity activity = loginFromLauncher(splash);
        assertEquals(LOGIN, ((EditText) screen(activity).findViewById(R.id.email)).getText().toString());
        signIn(activity, LOGIN, mPassword);
        await(() -> activity.isFinishing());
        Intent main = awaitNextStarted(splash);
        assertEquals(SlideStackActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(null, AccountManager.get(mContext).getUserData(new Account(LOGIN, TYPE), "key_unauthorized"));
        // the main screen loads the account's folders with the new password
        Robolectric.buildActivity(SlideStackActivity.class, main).setup();
        waitForFolders(LOGIN);
    }

    // From the launcher: back from the login form, the service chooser offers the device's account
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void backFromLoginFormShowsChooserWithDeviceAccount() throws Exception {
        final String device = "pat@example.org";
        // A device account of another type, added through the AccountManager shadow.
        shadowOf(AccountManager.get(mContext)).addAccount(new Account(device, "com.google"));
        SplashScreenActivity splash = startSplash();
        final MailRuLoginActivity activity = loginFromLauncher(splash);
        // Back from the login form falls back to the service chooser.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        final Fragment chooser = activity.getSupportFragmentManager().findFragmentByTag("login_fragment_tag");
        assertTrue(String.valueOf(chooser), chooser instanceof ServiceChooserFragment && chooser.isVisible());
        final Fragment suggest = chooser.getChildFragmentManager().findFragmentByTag("login_suggest_fragment");
        // The suggestion child fragment lists the device account; this polls until its view is
        // laid out and shown.
        await(() -> suggest.getView() != null && suggest.getView().isShown()
                && findText(suggest.getView(), device) != null && findText(suggest.getView(), device).isShown());
    }

    // From the launcher: the screen turned on the service chooser, a service picked, Back
    // returns to the chooser
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void serviceChooserTurnedThenAServiceIsBackToTheChooser() throws Exception {
        SplashScreenActivity splash = startSplash();
        // Kept as a controller so that the activity can be recreated below.
        ActivityController<MailRuLoginActivity> login = Robolectric.buildActivity(MailRuLoginActivity.class, awaitNextStarted(splash)).setup();
        login.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate runs a configuration change; the chooser must come back from saved state.
        login.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        login.get().getSupportFragmentManager().findFragmentByTag("login_fragment_tag").getView()
                .findViewWithTag(EmailServiceResources.MailServiceResources.MYCOM).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A picked service replaces the chooser in the tagged slot.
        assertFalse(login.get().getSupportFragmentManager().findFragmentByTag("login_fragment_tag") instanceof ServiceChooserFragment);
        // Back from the service's screen must return to the chooser, not close the activity.
        login.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("Back closed the login screen", login.get().isFinishing());
        Fragment chooser = login.get().getSupportFragmentManager().findFragmentByTag("login_fragment_tag");
        assertTrue(String.valueOf(chooser), chooser instanceof ServiceChooserFragment && chooser.isVisible());
    }

    /** From the launcher's login form to the my.com service's phone screen; a code by SMS is asked for. */
    private View requestCodeByPhone(MailRuLoginActivity activity) throws Exception {
        // openPhoneSignIn leads from the login form to the phone screen.
        View screen = openPhoneSignIn(activity);
        ((EditText) screen.findViewById(R.id.phone)).setText("+1 000 000 0001");
        screen.findViewById(R.id.request_code).performClick();
        await(() -> mServer.getSentCodes().size() == 1);
        final View input = screen.findViewById(R.id.password_layout);
        // The code input appears only after the server has answered.
        await(() -> input.getVisibility() == View.VISIBLE);
        return screen;
    }

    // From the launcher by phone: the my.com service, a code by SMS, a wrong code, then the right one
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void signInByPhoneFromLauncher() throws Exception {
        startApiServer(null);
        SplashScreenActivity splash = startSplash();
        final MailRuLoginActivity activity = loginFromLauncher(splash);
        View screen = requestCodeByPhone(activity);
        // Takes element 1 of the recorded entry split on spaces as the code.
        final String code = mServer.getSentCodes().get(0).split(" ")[1];

        EditText codeField = (EditText) screen.findViewById(R.id.password);
        // A code that never equals the sent one: "000000", or "111111" when the sent code is
        // "000000". Typing alone submits, since no button is clicked.
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        // The refused code shows a toast and adds no account.
        await(() -> mContext.getString(R.string.sms_auth_invalid_code).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, accounts().length);
        codeField.setText(code);
        await(() -> activity.isFinishing());

        assertEquals(SlideStackActivity.class.getName(), awaitNextStarted(splash).getComponent().getClassName());
        assertEquals(1, accounts().length);
        assertEquals(USER, accounts()[0].name);
        AccountManager manager = AccountManager.get(mContext);
        assertEquals("SMS", manager.getUserData(accounts()[0], "type"));
        assertEquals("HTTP", manager.getUserData(accounts()[0], "transport_type"));
        // the phone it signed in with is the account's
        assertEquals("+10000000001", manager.getUserData(accounts()[0], "phone_number"));
        assertEquals(USER, CommonDataManager.from(mContext).getMailboxContext().getProfile().getLogin());
        waitForFolders(USER);
        // signed in without names: the account's phone screen, from the settings' row, shows no
        // name (not "null null")
        Intent row = clickRow(openSettings(), "change_phone_number");
        AccountPhoneSettingsActivity phone = Robolectric.buildActivity(AccountPhoneSettingsActivity.class, row).setup().get();
        assertEquals(View.GONE, phone.findViewById(R.id.account_name).getVisibility());
    }

    // By phone on a device whose locale names no country: the phone screen opens, without an
    // example number, and the code sent to the full number signs in
    @Test
    @Config(shadows = SystemAccountManager.class, qualifiers = "en")
    public void signInByPhoneWithoutLocaleCountry() throws Exception {
        // The "en" qualifier sets a locale with no country.
        startApiServer(null);
        SplashScreenActivity splash = startSplash();
        final MailRuLoginActivity activity = loginFromLauncher(splash);
        View screen = requestCodeByPhone(activity);
        ((EditText) screen.findViewById(R.id.password)).setText(mServer.getSentCodes().get(0).split(" ")[1]);
        await(() -> activity.isFinishing());
        assertEquals(SlideStackActivity.class.getName(), awaitNextStarted(splash).getComponent().getClassName());
        waitForFolders(USER);
    }

    // From the launcher by phone: an unauthorized phone account signs in again with a new code
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void unauthorizedPhoneAccountFromLauncherSignsInAgain() throws Exception {
        final String login = "pat@my.com";
        SplashScreenActivity splash = launchUnauthorizedPhoneAccount(login);

        // past the service's tutorial, the phone screen, with the account's number, asks for a code
        final MailRuLoginActivity activity = loginFromLauncher(splash);
        // Clicks "next" through the tutorial until the SMS fragment holds the tag; there is no
        // bound on the clicks.
        while (!(activity.getSupportFragmentManager().findFragmentByTag("login_fragment_tag") instanceof SmsLoginFragment)) {
            activity.findViewById(R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        final View screen = activity.getSupportFragmentManager().findFragmentByTag("login_fragment_tag").getView();
        // The code is requested for the account's stored number without a request_code click.
        await(() -> mServer.getSentCodes().size() == 1);
        await(() -> screen.findViewById(R.id.password_layout).getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(R.id.password)).setText(mServer.getSentCodes().get(0).split(" ")[1]);
        // Waits for either success or a toast, then requires no toast, so a refused code fails as
        // an assertion rather than a timeout.
        await(() -> activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        assertEquals(SlideStackActivity.class.getName(), awaitNextStarted(splash).getComponent().getClassName());
        Account account = new Account(login, TYPE);
        AccountManager manager = AccountManager.get(mContext);
        assertEquals(null, manager.getUserData(account, "key_unauthorized"));
        assertEquals("SMS", manager.getUserData(account, "type"));
        // the token the server signed it in with
        assertFalse(Arrays.asList(null, "", "old").contains(manager.getPassword(account)));
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
    }

    // From the launcher by phone, the screen turned while the code is awaited: the code input
    // stays with its wait, and no second code is sent
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void unauthorizedPhoneAccountTurnedWhileTheCodeIsAwaited() throws Exception {
        SplashScreenActivity splash = launchUnauthorizedPhoneAccount("pat@my.com");
        ActivityController<MailRuLoginActivity> login = Robolectric.buildActivity(MailRuLoginActivity.class, awaitNextStarted(splash)).setup();
        while (!(login.get().getSupportFragmentManager().findFragmentByTag("login_fragment_tag") instanceof SmsLoginFragment)) {
            login.get().findViewById(R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        await(() -> mServer.getSentCodes().size() == 1);
        final View before = login.get().getSupportFragmentManager().findFragmentByTag("login_fragment_tag").getView();
        await(() -> before.findViewById(R.id.password_layout).getVisibility() == View.VISIBLE);

        // Recreated while the code is awaited, to check that the wait survives a configuration
        // change.
        login.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = login.get().getSupportFragmentManager().findFragmentByTag("login_fragment_tag").getView();
        // The code input stays, the call option stays hidden and the counter still shows the full
        // minute.
        assertTrue(screen.findViewById(R.id.password).isShown());
        assertFalse(screen.findViewById(R.id.request_call).isShown());
        TextView counter = (TextView) screen.findViewById(R.id.info_counter_label);
        assertTrue(counter.getText().toString(), counter.getText().toString().contains("01:00"));
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
        // Checked after the requests drain, so a second code sent on recreation would be counted.
        assertEquals(1, mServer.getSentCodes().size());
    }

    // From the launcher by phone, "call me": no SMS within the wait, the code comes by a call
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void signInByPhoneCallFromLauncher() throws Exception {
        startApiServer(null);
        SplashScreenActivity splash = startSplash();
        final MailRuLoginActivity activity = loginFromLauncher(splash);
        final View screen = requestCodeByPhone(activity);
        final View call = screen.findViewById(R.id.request_call);
        final TextView counter = (TextView) screen.findViewById(R.id.info_counter_label);
        // The call option stays hidden while the counter shows 01:00.
        assertFalse(call.isShown());
        assertTrue(counter.getText().toString(), counter.getText().toString().contains("01:00"));
        // Advancing the main looper's clock 61 seconds runs the one-minute countdown past its end,
        // which shows the call option.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(call.isShown());
        screen.findViewById(R.id.request_call_button).performClick();
        await(() -> mServer.getSentCodes().size() == 2);
        assertFalse(call.isShown());
        // the time the call may take counts down
        assertTrue(counter.getText().toString(), counter.getText().toString().contains("01:00"));
        assertTrue(screen.findViewById(R.id.password).isShown());

        ((EditText) screen.findViewById(R.id.password)).setText(mServer.getSentCodes().get(1).split(" ")[1]);
        await(() -> activity.isFinishing());
        assertEquals(SlideStackActivity.class.getName(), awaitNextStarted(splash).getComponent().getClassName());
        assertEquals(USER, accounts()[0].name);
        waitForFolders(USER);
    }

    // From the launcher: log-out of the current HTTP account moves to the other and removes it
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void logOutFromLauncherRemovesTheAccount() throws Exception {
        // The accounts exist before the splash starts, so it routes to the main screen.
        final CommonDataManager dataManager = signedInOverHttp();
        SplashScreenActivity splash = startSplash();
        Intent next = awaitNextStarted(splash);
        assertEquals(SlideStackActivity.class.getName(), next.getComponent().getClassName());
        final SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class, next).setup().get();
        waitForFolders(USER);

        signOut(main);
        // Signing out the current USER leaves FRIEND, which becomes current.
        await(() -> accounts().length == 1);
        assertEquals(FRIEND, accounts()[0].name);
        assertEquals(FRIEND, dataManager.getMailboxContext().getProfile().getLogin());
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
        // With an account left, no splash restart is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(1, accounts().length);
    }

    // From the launcher's compose shortcut: the current account's password was refused, so the
    // compose screen first asks to sign in again, then opens for the account
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void composeShortcutOfAnUnauthorizedAccountSignsInFirst() throws Exception {
        startMailServer();
        useAccount(mContext, new MailboxProfile(LOGIN, "old").switchTransport(MailboxProfile.TransportType.IMAP),
                "type", Authenticator.Type.DEFAULT.toString(), "transport_type", MailboxProfile.TransportType.IMAP.toString(),
                "key_unauthorized", "value_unauthorized");
        Intent compose = null;
        // Looks for the app's dynamic shortcut with id "write_message_id"; compose stays null if
        // it is absent.
        for (ShortcutInfo shortcut : mContext.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if ("write_message_id".equals(shortcut.getId())) {
                compose = shortcut.getIntent();
            }
        }
        final FragmentActivity write = (FragmentActivity) SystemAccountManager.open(compose);

        // The compose screen first starts the login screen for the unauthorized current account.
        final MailRuLoginActivity login = (MailRuLoginActivity) SystemAccountManager.open(awaitNextStarted(write));
        assertEquals(LOGIN, ((EditText) screen(login).findViewById(R.id.email)).getText().toString());
        // The compose fragment is not added before the sign-in.
        assertEquals(null, write.getSupportFragmentManager().findFragmentByTag("write_fragment"));
        signIn(login, LOGIN, mPassword);
        await(() -> login.isFinishing());
        // Once the sign-in finishes, the compose screen adds its fragment.
        await(() -> write.getSupportFragmentManager().findFragmentByTag("write_fragment") != null);
        assertEquals(null, AccountManager.get(mContext).getUserData(new Account(LOGIN, TYPE), "key_unauthorized"));
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
    }

    private static View findFirst(View view, Class<?> type) {
        // Same depth-first walk as buttonWithText, matched by class; returns the first instance or
        // null.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.clickRow;
import static ru.pelraro.JobTestSupport.findText;
import static ru.pelraro.JobTestSupport.findView;
import static ru.pelraro.JobTestSupport.openSettings;
import static ru.pelraro.JobTestSupport.refreshAccountNow;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.BaseMailboxCommand;
import unnamed.ChangePhoneFragment;
import unnamed.ConfirmPhoneFragment;
import unnamed.PhoneConfirmFragment;
import unnamed.ProfileDataCommand;

/**
 * Account security over the mail API stand-in: the phone number of a phone-registered account is checked with
 * a code and changed, wrong codes are refused and counted, ending the other sessions leaves them
 * gone, and an account deleted from the settings (confirmed by its code) can no longer sign in and
 * leaves the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityJobsTest {

    private static final String LOGIN = "user@example.test";
    private static final String PHONE = "+10000000001";

    private MailApiServer mServer;
    private Application mApp;
    private int mPort;

    @Before
    public void setUp() throws Exception {
        mServer = new MailApiServer();
        mApp = RuntimeEnvironment.getApplication();
        mPort = useApiServer(mApp, mServer);
        // What a registration by phone leaves on the account.
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret1");
        profile.setType(Authenticator.Type.SMS);
        Account account = addAccount(mApp, profile, "type", "SMS", "phone_number", PHONE,
                "account_key_first_name", "Ada", "account_key_last_name", "Lovelace");
        // A phone account signs in with its access token (the stand-in takes the password as one).
        AccountManager manager = AccountManager.get(mApp);
        // Without a registered authenticator for this account type, the shadow AccountManager does
        // not accept the token set on the next line.
        shadowOf(manager).addAuthenticator("tormail.pelraro.ru");
        manager.setAuthToken(account, "ru.pelraro.oauth2.direct_access", "secret1");
        // The account must be refreshed only after the token is in place, since the phone account
        // signs in with it.
        refreshAccountNow(mApp, profile);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Whatever fragment currently fills the activity's container, or null while none has been
     * attached.
     */
    private static Fragment shown(AccountPhoneSettingsActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Waits until the container holds a fragment of the given class, then returns it; the screens
     * replace their fragments asynchronously, so reading shown right after an action could still
     * see the previous step.
     */
    private static <T> T awaitStep(final AccountPhoneSettingsActivity screen, final Class<T> step) throws Exception {
        await(() -> step.isInstance(shown(screen)));
        return step.cast(shown(screen));
    }

    /** The last code the stand-in sent by SMS. */
    private String lastCode() {
        // Entries begin with the phone number and end with the code after the first space, so
        // "+10000000001 123456" yields "123456"; with no code sent yet, get(-1) throws.
        List<String> codes = mServer.getSentCodes();
        String line = codes.get(codes.size() - 1);
        return line.substring(line.indexOf(' ') + 1);
    }

    private ProfileDataCommand.UserProfile serverProfile() {
        BaseMailboxContext mailbox = new BaseMailboxContext(new MailboxProfile(LOGIN));
        ProfileDataCommand command = new ProfileDataCommand(mApp, new ServerCommandEmailParams(mailbox));
        BaseMailboxCommand.createRequest(mApp, mailbox, command).execute();
        Object status = command.getResult();
        // The status itself is the failure message, so a non-OK answer shows what the server
        // replied.
        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        return (ProfileDataCommand.UserProfile) ((CommandStatus<?>) status).getData();
    }

    /**
     * Opens the phone screen the way the settings row does and presses its change button; the flow
     * first asks for a code sent to the current number, and the method returns once that
     * confirmation step is showing.
     */
    private AccountPhoneSettingsActivity openPhoneScreenAndCheck() throws Exception {
        Intent open = clickRow(openSettings(), "change_phone_number");
        AccountPhoneSettingsActivity screen = Robolectric.buildActivity(AccountPhoneSettingsActivity.class, open).setup().get();
        shown(screen).getView().findViewById(R.id.change_phone_button).performClick();
        awaitStep(screen, PhoneConfirmFragment.class);
        return screen;
    }

    @Test
    public void phoneIsCheckedAndChanged() throws Exception {
        AccountPhoneSettingsActivity screen = openPhoneScreenAndCheck();
        // the wait counter shows the time left
        String counter = ((TextView) shown(screen).getView().findViewById(R.id.info_counter_label)).getText().toString();
        // Only checks that some mm:ss-shaped text, such as "01:59", appears in the label, not the
        // value.
        assertTrue(counter, counter.matches(".*\\d\\d:\\d\\d.*"));
        ((EditText) shown(screen).getView().findViewById(R.id.code_text)).setText(lastCode());

        // No button is pressed after typing the code: entering it alone is expected to move the
        // flow on to the new-number step.
        ChangePhoneFragment change = awaitStep(screen, ChangePhoneFragment.class);
        EditText phone = (EditText) change.getView().findViewById(R.id.phone);
        View button = change.getView().findViewById(R.id.change_phone_button);
        // "12" is no phone number: neither the button nor the keyboard sends it
        int sent = mServer.getSentCodes().size();
        phone.setText("12");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(button.isEnabled());
        phone.setText("+16502530000");
        assertTrue(button.isEnabled());
        button.performClick();

        ConfirmPhoneFragment confirm = awaitStep(screen, ConfirmPhoneFragment.class);
        assertEquals(sent + 1, mServer.getSentCodes().size());
        confirm.getCodeInput().setText(lastCode());
        await(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Only digits are compared, so "+1 650 253-0000" and "16502530000" count as equal whatever
        // formatting the server or app adds.
        assertEquals("16502530000", serverProfile().getPhone().replaceAll("[^0-9]", ""));
        assertEquals("16502530000", AccountPhoneSettingsActivity.getAccountPhone(mApp, LOGIN).replaceAll("[^0-9]", ""));
    }

    @Test
    public void wrongCodesAreRefusedUntilTheAttemptsRunOut() throws Exception {
        final AccountPhoneSettingsActivity screen = openPhoneScreenAndCheck();
        final PhoneConfirmFragment confirm = (PhoneConfirmFragment) shown(screen);
        // The wrong code must differ from the real one, so "111111" is used in the rare case that
        // the real code is "000000".
        String wrong = lastCode().equals("000000") ? "111111" : "000000";
        for (int attempt = 0; attempt < 3; attempt++) {
            confirm.getCodeInput().setText(wrong);
            // The wait also ends on finishing, because the last allowed attempt may close the
            // screen instead of clearing the field.
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // A refused code is cleared from the field.
                    return confirm.getCodeInput().length() == 0 || screen.isFinishing();
                }
            });
            assertTrue(shown(screen) == confirm);
        }
        await(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(PHONE, serverProfile().getPhone());
    }

    /** Signs in as another device does; returns its session. */
    private String signInElsewhere() throws Exception {
        // The form is URL-encoded, so "%40" is the "@" of LOGIN; a sign-in from outside the app
        // gives a second session that the app does not hold.
        JSONObject reply = new JSONObject(request("auth/login", "Login=user%40example.test&Password=secret1", null));
        return reply.getJSONObject("body").getString("session");
    }

    private boolean isSessionAlive(String session) throws Exception {
        // A session counts as alive when an authenticated folders request reports status 200
        // inside its JSON body.
        return new JSONObject(request("folders", null, session)).getInt("status") == 200;
    }

    /**
     * A form makes the request a POST carrying that body; with a null form it stays a GET. A
     * non-null session is sent as the Mpop cookie.
     */
    private String request(String path, String form, String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + "/api/v1/" + path).openConnection();
        if (session != null) {
            connection.setRequestProperty("Cookie", "Mpop=" + session);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter makes the whole body one token; an empty body would make next()
            // throw.
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void endingOtherSessionsLeavesThemGone() throws Exception {
        String other = signInElsewhere();
        assertTrue(isSessionAlive(other));
        final SecuritySettingsActivity screen = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        ListView accounts = (ListView) screen.findViewById(R.id.accounts_list);
        // The first row is built directly from the adapter, so its button can be clicked without
        // the list having been laid out.
        View row = accounts.getAdapter().getView(0, null, accounts);
        row.findViewById(R.id.change_phone_button).performClick();
        // Running the main looper commits the dialog fragment that the click showed; without it
        // the lookup by tag on the next line returns null.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TERMINATE_SESSIONS_TAG");
        findView(dialog.getDialog().getWindow().getDecorView(), Button.class, screen.getString(R.string.ok)).performClick();

        // Confirming removes the app's own account as well; its removal signals that the request
        // has completed before the other session is checked.
        await(() -> AccountManager.get(mApp).getAccountsByType("tormail.pelraro.ru").length == 0);
        assertFalse(isSessionAlive(other));
    }

    @Test
    public void deletedAccountCannotSignIn() throws Exception {
        Intent open = clickRow(openSettings(), "delete_account");
        final AccountPhoneSettingsActivity screen = Robolectric.buildActivity(AccountPhoneSettingsActivity.class, open).setup().get();
        // the screen names the account, and its button the deletion
        assertTrue(findText(shown(screen).getView(), "Ada Lovelace") != null);
        findView(shown(screen).getView(), Button.class, mApp.getString(R.string.delete_account)).performClick();
        PhoneConfirmFragment confirm = awaitStep(screen, PhoneConfirmFragment.class);
        // The deletion code must go to the phone the account registered with, which each entry
        // names first.
        assertTrue(mServer.getSentCodes().get(mServer.getSentCodes().size() - 1).startsWith(PHONE));
        confirm.getCodeInput().setText(lastCode());

        await(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Signing in again is refused.
        assertFalse(new JSONObject(request("auth/login", "Login=user%40example.test&Password=secret1", null)).getInt("status") == 200);
        // The app lets the account go and, with none left, starts over.
        assertEquals(0, AccountManager.get(mApp).getAccountsByType("tormail.pelraro.ru").length);
        // With no account left the app restarts at the splash screen, and it passes the deleted
        // login along.
        Intent splash = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(LOGIN, splash.getStringExtra("account_login"));
    }
}

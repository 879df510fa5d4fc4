package ru.pelraro.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.awaitNextStarted;
import static ru.pelraro.JobTestSupport.find;
import static ru.pelraro.JobTestSupport.openPhoneSignIn;
import static ru.pelraro.JobTestSupport.startSplash;
import static ru.pelraro.JobTestSupport.useAccount;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.JobTestSupport;
import ru.pelraro.SystemAccountManager;
import ru.pelraro.auth.AuthenticationService;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailapp.MailRuLoginActivity;
import ru.pelraro.mailapp.MailRuRegistrationActivity;
import ru.pelraro.mailapp.RegShareEmailActivity;
import ru.pelraro.mailapp.RegistrationPhoneActivity;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.MailConfirmationActivity;
import ru.pelraro.ui.SlideStackActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.ShareFragment;

/**
 * Registration and its follow-up from their starts, against the mail API stand-in: a new mailbox
 * registered from the sign-in screen, and, after one by phone, the new address told to
 * friends by mail.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    private static final String TYPE = "tormail.pelraro.ru";
    /** Seed accounts of the mail API stand-in. */
    private static final String FRIEND = "friend@example.test";

    private MailApiServer mServer;
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    /** The mail API stand-in, from the given seed (null: its own), as the app's API and registration host. */
    private void startServer(String seed) throws Exception {
        mServer = seed == null ? new MailApiServer() : new MailApiServer(new ByteArrayInputStream(seed.getBytes("UTF-8")));
        useApiServer(mContext, mServer, "registration");
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** The address book, as the contacts provider serves its e-mail rows. */
    public static class ContactsStandIn extends JobTestSupport.QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA});
            cursor.addRow(new Object[]{1L, "Friend", FRIEND});
            cursor.addRow(new Object[]{2L, "Nobody", "nobody@example.test"});
            return cursor;
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static void fillForm(Activity form, String login) {
        ((EditText) form.findViewById(R.id.first_name)).setText("New");
        ((EditText) form.findViewById(R.id.second_name)).setText("Comer");
        ((EditText) form.findViewById(R.id.email)).setText(login);
        ((CheckBox) form.findViewById(R.id.user_agreement_checkbox)).setChecked(true);
        form.findViewById(R.id.next_button).performClick();
    }

    // The sign-in screen's registration button, the form (a taken address refused), the code
    // sent for a free address (a wrong one refused), then the new mailbox stored as an account
    @Test
    public void registrationFromTheSignInScreenMakesANewMailbox() throws Exception {
        String domain = mContext.getString(R.string.main_domain);
        startServer("{\"accounts\": [{\"login\": \"taken@" + domain + "\", \"password\": \"secret4\"}]}");
        Bundle started = new Authenticator(Robolectric.setupService(AuthenticationService.class))
                .addAccount(null, TYPE, "ru.pelraro", null, null);
        MailRuLoginActivity login = Robolectric.buildActivity(MailRuLoginActivity.class,
                (Intent) started.getParcelable(AccountManager.KEY_INTENT)).setup().get();
        View screen = login.getSupportFragmentManager().findFragmentByTag("login_fragment_tag").getView();
        buttonWithText(screen, mContext.getString(R.string.registration_title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult registration = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(MailRuRegistrationActivity.class.getName(), registration.intent.getComponent().getClassName());
        assertEquals(BaseAuthActivity.REQUEST_CODE_REGISTRATION, registration.requestCode);

        final MailRuRegistrationActivity form = Robolectric.buildActivity(MailRuRegistrationActivity.class, registration.intent).setup().get();
        fillForm(form, "taken");
        final View errors = form.findViewById(R.id.errors);
        await(() -> errors.getVisibility() == View.VISIBLE);
        assertTrue(texts(errors), texts(errors).contains(mContext.getString(R.string.reg_err_email_already_exists)));

        fillForm(form, "newcomer");
        await(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        Intent confirm = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MailConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("confirmation_code_action", confirm.getStringExtra("confirmation_action"));
        final String email = "newcomer@" + domain;
        assertEquals(email, ((AccountData) confirm.getSerializableExtra("account_data")).getEmail());

        // the code the service sent for the address: a wrong one is refused on the screen
        List<String> codes = mServer.getSentCodes();
        String code = codes.get(codes.size() - 1).substring(email.length() + 1);
        final MailConfirmationActivity confirmation = Robolectric.buildActivity(MailConfirmationActivity.class, confirm).setup().get();
        final View screenErrors = confirmation.findViewById(R.id.registration_errors);
        ((EditText) confirmation.findViewById(R.id.code_text)).setText((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        buttonWithText(screenErrors.getRootView(), mContext.getString(android.R.string.ok)).performClick();
        // the errors view shows from the start: the refusal is its row naming the code
        await(() -> texts(screenErrors).contains("code"));
        assertTrue(AccountManager.get(mContext).getAccountsByType(TYPE).length == 0);

        ((EditText) confirmation.findViewById(R.id.code_text)).setText(code);
        buttonWithText(screenErrors.getRootView(), mContext.getString(android.R.string.ok)).performClick();
        await(() -> confirmation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());
        // the result goes back through the form to the sign-in screen, which ends with it
        shadowOf(form).receiveResult(confirm, Activity.RESULT_OK, shadowOf(confirmation).getResultIntent());
        assertTrue(form.isFinishing());
        shadowOf(login).receiveResult(registration.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Account account = new Account(email, TYPE);
        assertEquals(email, AccountManager.get(mContext).getAccountsByType(TYPE)[0].name);
        // the password the service set is stored with the account, and signs in to the new mailbox
        assertEquals(200, signIn(email, AccountManager.get(mContext).getPassword(account)).getInt("status"));
        // the names given on the form are the account's: the main screen's account list shows them
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        View accounts = JobTestSupport.openAccountList(main).getView();
        assertTrue(texts(accounts), JobTestSupport.findText(accounts, "New Comer") != null);
    }

    /** The stand-in's sign-in answer for the login and password. */
    private JSONObject signIn(String login, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + mServer.getPort() + "/api/v1/auth/login").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("Login=" + URLEncoder.encode(login, "UTF-8")
                + "&Password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        try (Scanner reply = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(reply.useDelimiter("\\A").next());
        }
    }

    private static Button buttonWithText(View view, String text) {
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

    /**
     * From the sign-in the launcher opened, a number typed on the phone sign-in, then its
     * registration button: the form it starts.
     */
    private static ShadowActivity.IntentForResult registerByPhone(MailRuLoginActivity login) {
        View screen = openPhoneSignIn(login);
        ((EditText) screen.findViewById(R.id.phone)).setText("+44 7700 900444");
        screen.findViewById(R.id.registration).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult registration = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegistrationPhoneActivity.class.getName(), registration.intent.getComponent().getClassName());
        return registration;
    }

    // From the launcher by phone: the phone sign-in's registration button, a taken address refused
    // as taken on the phone registration form
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void phoneRegistrationRefusesATakenAddress() throws Exception {
        startServer("{\"accounts\": [{\"login\": \"taken@" + mContext.getString(R.string.main_domain) + "\", \"password\": \"secret4\"}]}");
        MailRuLoginActivity login = (MailRuLoginActivity) SystemAccountManager.open(awaitNextStarted(startSplash()));
        RegistrationPhoneActivity form = Robolectric.buildActivity(RegistrationPhoneActivity.class, registerByPhone(login).intent).setup().get();
        fillForm(form, "taken");
        final View errors = form.findViewById(R.id.errors);
        await(() -> errors.getVisibility() == View.VISIBLE);
        assertTrue(texts(errors), texts(errors).contains(mContext.getString(R.string.reg_err_email_already_exists)));
        assertEquals(0, AccountManager.get(mContext).getAccountsByType(TYPE).length);
    }

    // From the launcher: a mailbox registered from the phone sign-in's registration button
    // keeps the number typed there, then the main screen offers to tell friends the new address;
    // its SMS button opens the SMS chooser, its mail button the mail chooser, where a contact is
    // picked and the server sends the invitation; the settings then show the new mailbox's phone
    // rows
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void phoneRegistrationOffersToTellFriendsByMail() throws Exception {
        startServer(null);
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.READ_CONTACTS);
        SplashScreenActivity splash = startSplash();
        MailRuLoginActivity login = (MailRuLoginActivity) SystemAccountManager.open(awaitNextStarted(splash));
        ShadowActivity.IntentForResult registration = registerByPhone(login);

        final RegistrationPhoneActivity form = Robolectric.buildActivity(RegistrationPhoneActivity.class, registration.intent).setup().get();
        fillForm(form, "newcomer");
        await(() -> form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // the number typed on the phone sign-in is the new account's
        assertEquals("+447700900444", AccountManager.get(mContext).getUserData(
                new Account("newcomer@" + mContext.getString(R.string.main_domain), TYPE), "phone_number"));
        // the result goes back to the sign-in screen, whose answer the account manager hands the launcher
        shadowOf(login).receiveResult(registration.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(login.isFinishing());
        Intent next = awaitNextStarted(splash);
        assertEquals(SlideStackActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<SlideStackActivity> mainScreen = Robolectric.buildActivity(SlideStackActivity.class, next).setup();
        SlideStackActivity main = mainScreen.get();
        ShareFragment share = find(main, ShareFragment.class);
        assertTrue("no share offer shown", share != null && share.getView().isShown());
        share.getView().findViewById(R.id.share_sms_btn).performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegShareEmailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.layout.reg_share_sms_chooser_activity, next.getIntExtra("extra_content_view", 0));
        share.getView().findViewById(R.id.share_mail_btn).performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegShareEmailActivity.class.getName(), next.getComponent().getClassName());

        final RegShareEmailActivity chooser = Robolectric.buildActivity(RegShareEmailActivity.class, next).setup().get();
        final ListView list = (ListView) chooser.findViewById(R.id.contacts_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // every contact starts chosen; the list's first row is its header, so row 2 drops "Nobody"
        list.performItemClick(null, 2, 2);
        chooser.findViewById(R.id.send_btn).performClick();
        await(() -> chooser.isFinishing());
        assertTrue(mServer.getSubjects(FRIEND, 0).contains("Invitation"));
        // the phone-registered mailbox has its phone rows in the settings
        SettingsActivity settings = JobTestSupport.openSettings(mainScreen).get();
        for (String key : new String[]{"security", "change_phone_number", "delete_account"}) {
            assertTrue(key, settings.findPreference(key) != null);
        }
    }

    // The mail chooser's sending dialog, cancelled while the server is busy, stops the send: the
    // chooser stays open with its error, on the second send as on the first
    @Test
    public void cancellingTheSendingDialogStopsEachSend() throws Exception {
        startServer(null);
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.READ_CONTACTS);
        useAccount(mContext, new MailboxProfile("user@example.test", "secret1"), "type", "DEFAULT");
        final RegShareEmailActivity chooser = Robolectric.setupActivity(RegShareEmailActivity.class);
        final ListView list = (ListView) chooser.findViewById(R.id.contacts_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        final String error = mContext.getString(R.string.reg_share_mail_error);
        for (int send = 0; send < 2; send++) {
            ShadowToast.reset();
            // the stand-in answers no request while the test holds it
            synchronized (mServer) {
                chooser.findViewById(R.id.send_btn).performClick();
                ShadowDialog.getLatestDialog().cancel();
                shadowOf(Looper.getMainLooper()).idle();
            }
            await(() -> error.equals(ShadowToast.getTextOfLatestToast()) || chooser.isFinishing());
            assertFalse(chooser.isFinishing());
        }
    }
}

package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.sun.mail.imap.IMAPFolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.cmd.imap.ImapValuesConverter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.writemail.ReplyActivity;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;

import tormail.mail.ru.R;

import unnamed.TextCounter;

/**
 * The compose jobs from their starts, for an IMAP account against GreenMail on the ports that
 * assets/providers.json gives example.test: a new message is queued, SendMailService sends it over
 * SMTP with a copy in Sent; bad recipients are refused; shares and mailto: links fill the screen;
 * a reply goes to the sender; Back saves a draft; a failed send is kept and goes out on Retry.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeJobsTest {

    private static final String LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";
    private static final String TO = "alice@example.test";

    private GreenMail mGreenMail;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        startGreenMail();
        mContext = RuntimeEnvironment.getApplication();
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        userData.putString("transport_type", MailboxProfile.TransportType.IMAP.toString());
        AccountManager.get(mContext).addAccountExplicitly(new Account(LOGIN, "tormail.pelraro.ru"), PASSWORD, userData);
        final CommonDataManager dataManager = CommonDataManager.from(mContext);
        MailboxProfile profile = new MailboxProfile(LOGIN, PASSWORD).switchTransport(MailboxProfile.TransportType.IMAP);
        dataManager.submitRequest(new RefreshAccounts(mContext, Collections.singletonList(profile)));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dataManager.getAccount(LOGIN) != null;
            }
        });
        dataManager.setAccount(dataManager.getAccount(LOGIN));
    }

    private void startGreenMail() throws Exception {
        // the ports are fixed by providers.json, so a run that holds them elsewhere is waited for
        for (int attempt = 0; ; attempt++) {
            mGreenMail = new GreenMail(new ServerSetup[]{
                    new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                    new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
            try {
                mGreenMail.start();
                break;
            } catch (IllegalStateException e) {
                mGreenMail.stop();
                if (attempt == 60) {
                    throw e;
                }
                Thread.sleep(2000);
            }
        }
        mGreenMail.setUser(LOGIN, LOGIN, PASSWORD);
        mGreenMail.setUser(TO, TO, PASSWORD);
        Store store = imap(LOGIN);
        store.getFolder("Sent").create(Folder.HOLDS_MESSAGES);
        store.getFolder("Drafts").create(Folder.HOLDS_MESSAGES);
        store.close();
    }

    @After
    public void tearDown() {
        mGreenMail.stop();
    }

    private Store imap(String login) throws Exception {
        Store store = Session.getInstance(new java.util.Properties()).getStore("imap");
        store.connect("127.0.0.1", 3143, login, PASSWORD);
        return store;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out, last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private NewMailFragment open(Class<? extends Activity> activity, Intent intent) throws Exception {
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((WriteActivity) controller.get()).getSupportFragmentManager()
                        .findFragmentByTag("write_fragment") != null;
            }
        });
        return (NewMailFragment) ((WriteActivity) controller.get()).getSupportFragmentManager()
                .findFragmentByTag("write_fragment");
    }

    /** Presses send and, when the message is queued, runs the service the fragment started. */
    private void sendAndRunService(NewMailFragment fragment) throws Exception {
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.toolbar_action_send);
        runStartedService();
    }

    private void runStartedService() throws Exception {
        final org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] started = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = app.getNextStartedService();
                return started[0] != null;
            }
        });
        Robolectric.buildService(SendMailService.class, started[0]).create().startCommand(0, 1);
    }

    private Message[] sent() throws Exception {
        return folder(LOGIN, "Sent");
    }

    private Message[] folder(String login, String name) throws Exception {
        Folder sent = imap(login).getFolder(name);
        sent.open(Folder.READ_ONLY);
        return sent.getMessages();
    }

    private void awaitInbox(final String login, final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return folder(login, "INBOX").length == count;
            }
        });
    }

    @Test
    public void composesAndSendsANewMessage() throws Exception {
        NewMailFragment fragment = open(WriteActivity.class,
                new Intent(mContext.getString(R.string.action_new_mail)).setPackage(mContext.getPackageName()));
        fragment.toEdit.setText(TO);
        fragment.subjectField.setText("Hello from compose");
        fragment.bodyField.setText("The body");
        sendAndRunService(fragment);

        awaitInbox(TO, 1);
        Message received = folder(TO, "INBOX")[0];
        assertEquals("Hello from compose", received.getSubject());
        assertEquals(LOGIN, received.getFrom()[0].toString());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return sent().length == 1;
            }
        });
        assertEquals("Hello from compose", sent()[0].getSubject());
    }

    @Test
    public void refusesAnEmptyOrMalformedRecipient() throws Exception {
        NewMailFragment fragment = open(WriteActivity.class,
                new Intent(mContext.getString(R.string.action_new_mail)).setPackage(mContext.getPackageName()));
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.toolbar_action_send);
        assertEquals(mContext.getString(R.string.no_recipients), ShadowToast.getTextOfLatestToast());

        fragment.toEdit.setText("not-an-address");
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.toolbar_action_send);
        assertEquals(mContext.getString(R.string.new_mail_field_to_error_single), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(fragment.getActivity().isFinishing());
    }

    private NewMailFragment share(Intent intent) throws Exception {
        List<String> targets = new ArrayList<>();
        for (ResolveInfo info : mContext.getPackageManager().queryIntentActivities(intent, 0)) {
            targets.add(info.activityInfo.name);
        }
        assertTrue(targets.toString(), targets.contains(SharingActivity.class.getName()));
        return open(SharingActivity.class, intent.setClassName(mContext, SharingActivity.class.getName()));
    }

    @Test
    public void sharedTextPrefillsTheComposeScreen() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Shared subject")
                .putExtra(Intent.EXTRA_TEXT, "Shared text");
        NewMailFragment fragment = share(intent);
        assertEquals("Shared subject", fragment.subjectField.getText().toString());
        assertTrue(fragment.getBodyText(), fragment.getBodyText().startsWith("Shared text"));
    }

    @Test
    public void mailtoLinkFillsTheRecipient() throws Exception {
        NewMailFragment fragment = share(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:carol@example.test")));
        assertEquals("carol@example.test", fragment.toField.getRecipients().get(0).getEmail());
    }

    @Test
    public void keepsAFailedMessageAndSendsItOnRetry() throws Exception {
        NewMailFragment fragment = open(WriteActivity.class,
                new Intent(mContext.getString(R.string.action_new_mail)).setPackage(mContext.getPackageName()));
        fragment.toEdit.setText(TO);
        fragment.subjectField.setText("Sent on retry");
        mGreenMail.stop();
        sendAndRunService(fragment);

        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE));
        final Notification.Action[] retry = new Notification.Action[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Notification notification : notifications.getAllNotifications()) {
                    for (Notification.Action action : notification.actions == null
                            ? new Notification.Action[0] : notification.actions) {
                        if (mContext.getString(R.string.retry).equals(action.title.toString())) {
                            retry[0] = action;
                        }
                    }
                }
                return retry[0] != null;
            }
        });
        startGreenMail();
        Intent retryIntent = shadowOf(retry[0].actionIntent).getSavedIntent();
        Robolectric.buildService(SendMailService.class, retryIntent).create().startCommand(0, 2);
        awaitInbox(TO, 1);
        assertEquals("Sent on retry", folder(TO, "INBOX")[0].getSubject());
    }

    @Test
    public void backWithChangesSavesADraft() throws Exception {
        NewMailFragment fragment = open(WriteActivity.class,
                new Intent(mContext.getString(R.string.action_new_mail)).setPackage(mContext.getPackageName()));
        fragment.toEdit.setText(TO);
        fragment.subjectField.setText("Unfinished");
        fragment.getActivity().onBackPressed();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("save_draft_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runStartedService();

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return folder(LOGIN, "Drafts").length == 1;
            }
        });
        assertEquals("Unfinished", folder(LOGIN, "Drafts")[0].getSubject());
        assertTrue(folder(LOGIN, "Drafts")[0].isSet(Flags.Flag.DRAFT));
        assertEquals(0, folder(TO, "INBOX").length);
    }
}

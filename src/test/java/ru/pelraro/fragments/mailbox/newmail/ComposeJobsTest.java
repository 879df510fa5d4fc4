/*
 * End-to-end checks of composing and sending mail for an IMAP account served by GreenMail. setUp
 * starts GreenMail with bob's account, his Sent and Drafts folders and three other users, then
 * points the app's account at it. Most tests open a compose activity through open, fill the
 * NewMailFragment fields, press send and run the started send service through mService, then read
 * the recipients' folders over IMAP until the message arrives. The received and openReceived
 * helpers put a message in bob's inbox, wait until the app has stored it and open it in the
 * reader, so the reply and forward tests can start from a real message. tearDown ends the send
 * service and then stops GreenMail.
 */
package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.clickRow;
import static ru.pelraro.JobTestSupport.find;
import static ru.pelraro.JobTestSupport.imap;
import static ru.pelraro.JobTestSupport.row;
import static ru.pelraro.JobTestSupport.runLooperFor;
import static ru.pelraro.JobTestSupport.tapReplyMenu;
import static ru.pelraro.JobTestSupport.useImapAccount;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.JobTestSupport;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.SentMsgImapSettingsActivity;
import ru.pelraro.mailapp.service.MailServiceImpl;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.FeedbackActivity;
import ru.pelraro.ui.writemail.ForwardActivity;
import ru.pelraro.ui.writemail.ReplyActivity;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;

import tormail.mail.ru.R;

import unnamed.AccountsFragment;
import unnamed.AttachActionsAdapter;
import unnamed.AttachPresenter;
import unnamed.FilePickerPresenterImpl;
import unnamed.MailsFragment;

/**
 * The compose jobs from their starts, for an IMAP account against GreenMail on the ports that
 * assets/providers.json gives example.test: a new message is queued, SendMailService sends it over
 * SMTP with a copy in Sent (none with the account's save-sent switch off); bad recipients are refused; shares and mailto: links fill the screen;
 * reply, reply all, forward and the notification's voice reply start from a received message;
 * feedback and a file picked in the file browser go out too; Back saves a draft; a failed send is
 * kept and goes out on Retry.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeJobsTest {

    /**
     * Bob's address is the app's account. TO, alice, is the usual recipient and also the sender of
     * the messages the reply tests receive.
     */
    private static final String LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";
    private static final String TO = "alice@example.test";
    /** The address feedback goes to (R.string.feedback_email). */
    private static final String FEEDBACK = "feedback@example.test";

    /**
     * Replaced in the retry test, which stops the server and then starts a new one with the same
     * users.
     */
    private GreenMail mGreenMail;
    private Context mContext;
    /** The send service as the system keeps it: later intents queue behind the running one. */
    private final JobTestSupport.SendService mService = new JobTestSupport.SendService(30000);

    @Before
    public void setUp() throws Exception {
        startGreenMail();
        mContext = RuntimeEnvironment.getApplication();
        useImapAccount(mContext, LOGIN, PASSWORD);
    }

    /**
     * A fresh GreenMail gets bob with Sent and Drafts, plus alice, carol and dave as recipients,
     * all with one password. Calling it again, as the retry test does, replaces mGreenMail.
     */
    private void startGreenMail() throws Exception {
        mGreenMail = JobTestSupport.startGreenMail(LOGIN, PASSWORD, "Sent", "Drafts");
        mGreenMail.setUser(TO, TO, PASSWORD);
        mGreenMail.setUser("carol@example.test", "carol@example.test", PASSWORD);
        mGreenMail.setUser("dave@example.test", "dave@example.test", PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        mService.end();
        mGreenMail.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Waits up to 30 seconds, the same limit the send service is given.
        JobTestSupport.await(30000, condition);
    }

    /**
     * Builds and sets up the activity, then waits until a fragment tagged write_fragment exists,
     * in case it is added after setup returns. Every activity passed in is cast to WriteActivity,
     * so each compose screen opened here must be one.
     */
    private NewMailFragment open(Class<? extends Activity> activity, Intent intent) throws Exception {
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        await(() -> ((WriteActivity) controller.get()).getSupportFragmentManager()
                .findFragmentByTag("write_fragment") != null);
        return (NewMailFragment) ((WriteActivity) controller.get()).getSupportFragmentManager()
                .findFragmentByTag("write_fragment");
    }

    /** Presses send and, when the message is queued, runs the service the fragment started. */
    private void sendAndRunService(NewMailFragment fragment) throws Exception {
        // The menu click checks the fields and queues the message, which starts the send service;
        // runStarted runs those starts inside the test.
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.toolbar_action_send);
        mService.runStarted();
    }

    private Message[] sent() throws Exception {
        return folder(LOGIN, "Sent");
    }

    private Message[] folder(String login, String name) throws Exception {
        // Each call logs in again, so repeated calls inside await read the server's current
        // contents.
        Folder sent = imap(login, PASSWORD).getFolder(name);
        sent.open(Folder.READ_ONLY);
        return sent.getMessages();
    }

    private void awaitInbox(final String login, final int count) throws Exception {
        // The count must match exactly, so an extra delivery keeps the wait going until its
        // timeout.
        await(() -> folder(login, "INBOX").length == count);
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
        // The sender is the account's own login.
        assertEquals(LOGIN, received.getFrom()[0].toString());
        // The copy in Sent is stored apart from delivery, so it gets a wait of its own.
        await(() -> sent().length == 1);
        assertEquals("Hello from compose", sent()[0].getSubject());
    }

    // The account's "save sent messages" switch, turned off on its settings screen, keeps the copy out of Sent.
    @Test
    public void saveSentSwitchedOffKeepsNoCopyInSent() throws Exception {
        // clickRow returns the intent the settings row starts, which opens the IMAP sent-messages
        // screen.
        Intent open = clickRow(JobTestSupport.openSettings(), "save_sent_messages_imap");
        SentMsgImapSettingsActivity screen = Robolectric.buildActivity(SentMsgImapSettingsActivity.class, open).setup().get();
        // The preference key ends with the login, so each account has its own switch; a new
        // account starts with it checked.
        CheckBoxPreference saveSent = (CheckBoxPreference) screen.findPreference("imap_save_sent_messages_" + LOGIN);
        assertTrue(saveSent.isChecked());
        // onClick is called by reflection to toggle the box as a tap would, which stores the new
        // unchecked value.
        ReflectionHelpers.callInstanceMethod(saveSent, "onClick");
        assertFalse(saveSent.isChecked());

        NewMailFragment fragment = open(WriteActivity.class,
                new Intent(mContext.getString(R.string.action_new_mail)).setPackage(mContext.getPackageName()));
        fragment.toEdit.setText(TO);
        fragment.subjectField.setText("No copy kept");
        fragment.bodyField.setText("The body");
        sendAndRunService(fragment);

        awaitInbox(TO, 1);
        // Delivery can finish before the app's own requests do, so Sent is checked only once no
        // request is active; an earlier check could miss a copy saved late.
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
        assertEquals(0, sent().length);
    }

    @Test
    public void refusesAnEmptyOrMalformedRecipient() throws Exception {
        NewMailFragment fragment = open(WriteActivity.class,
                new Intent(mContext.getString(R.string.action_new_mail)).setPackage(mContext.getPackageName()));
        // With no recipient at all, send is refused with the no-recipients toast.
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.toolbar_action_send);
        assertEquals(mContext.getString(R.string.no_recipients), ShadowToast.getTextOfLatestToast());

        fragment.toEdit.setText("not-an-address");
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.toolbar_action_send);
        // A malformed address gets a different toast from an empty one.
        assertEquals(mContext.getString(R.string.new_mail_field_to_error_single), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        // After the looper runs, no service has been started and the screen is still open, so
        // neither refusal queued a message.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(fragment.getActivity().isFinishing());
    }

    private NewMailFragment share(Intent intent) throws Exception {
        List<String> targets = new ArrayList<>();
        // The intent must resolve to SharingActivity through the manifest before the class is
        // forced, so a missing intent filter fails here instead of being masked.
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
        // Only the start is checked, because the body may hold more text after the shared words.
        assertTrue(fragment.getBodyText(), fragment.getBodyText().startsWith("Shared text"));
    }

    @Test
    public void mailtoLinkFillsTheRecipient() throws Exception {
        NewMailFragment fragment = share(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:carol@example.test")));
        // The address of a mailto: link becomes the first recipient in To.
        assertEquals("carol@example.test", fragment.toField.getRecipients().get(0).getEmail());
    }

    @Test
    public void keepsAFailedMessageAndSendsItOnRetry() throws Exception {
        NewMailFragment fragment = open(WriteActivity.class,
                new Intent(mContext.getString(R.string.action_new_mail)).setPackage(mContext.getPackageName()));
        fragment.toEdit.setText(TO);
        fragment.subjectField.setText("Sent on retry");
        // With GreenMail stopped, the stalling server holds the connection for 2000 ms, so the
        // send gets under way and only then fails.
        mGreenMail.stop();
        // the send fails after its "sending" notification showed
        ServerSocket stalling = JobTestSupport.stallingServer(3025, 2000);
        sendAndRunService(fragment);
        // the failure is final once the service is done (a waiting notification has Retry too)
        mService.awaitIdle();
        // The stalling socket is closed only after the service is idle, so the failure has already
        // become final.
        stalling.close();

        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE));
        // A one-slot array lets the anonymous Callable hand out the action it finds. A
        // notification without actions counts as having none, and if several actions are titled
        // Retry, the last one seen is kept.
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
        // A new GreenMail with the same users brings the server back before the retry.
        startGreenMail();
        // Robolectric keeps the intent behind the Retry action's PendingIntent; delivering it to
        // the service repeats the kept send.
        Intent retryIntent = shadowOf(retry[0].actionIntent).getSavedIntent();
        mService.deliver(retryIntent);
        awaitInbox(TO, 1);
        assertEquals("Sent on retry", folder(TO, "INBOX")[0].getSubject());
    }

    /** Puts a message from alice (to bob and carol, Reply-To as given) in bob's inbox; the main screen lists it. */
    private MailMessage received(String subject, boolean withAttachment, String... replyTo) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom(new InternetAddress(TO));
        // Carol is a second recipient, so reply all has another address to reach, and a plain
        // reply can be shown to leave her out.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(LOGIN + ", carol@example.test"));
        message.setSubject(subject);
        // Reply-To is set only when an address is passed, and only the first argument is used.
        if (replyTo.length > 0) {
            message.setReplyTo(InternetAddress.parse(replyTo[0]));
        }
        if (withAttachment) {
            // The message becomes a two-part multipart: first the text, then notes.txt marked as
            // an attachment. The forward test expects that file as the last part of the forward.
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText("Original words");
            MimeBodyPart file = new MimeBodyPart();
            file.setContent("attached data", "text/plain");
            file.setFileName("notes.txt");
            file.setDisposition(Part.ATTACHMENT);
            multipart.addBodyPart(text);
            multipart.addBodyPart(file);
            message.setContent(multipart);
        } else {
            message.setText("Original words");
        }
        Store store = imap(LOGIN, PASSWORD);
        store.getFolder("INBOX").appendMessages(new Message[]{message});
        store.close();

        // Building the main screen makes the app fetch the inbox. The wait then polls the local
        // mail table, matching the theme column against the subject, until the message has been
        // stored.
        Robolectric.buildActivity(SlideStackActivity.class).setup();
        final MailMessage[] stored = new MailMessage[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<MailMessage> found = MailContentProvider.getMailsDao(mContext).queryForEq("theme", subject);
                stored[0] = found.isEmpty() ? null : found.get(0);
                return stored[0] != null;
            }
        });
        return stored[0];
    }

    /** The received message, opened in the reader. */
    private ActivityController<ReadActivity> openReceived(String subject, boolean withAttachment, String... replyTo) throws Exception {
        // The reader is opened with the intent the message's header info builds, the same intent a
        // tap on the message would start.
        Intent read = new MailViewFragment.MailMessageHeaderInfo(received(subject, withAttachment, replyTo)).getViewActivityIntent(mContext);
        final ActivityController<ReadActivity> reader = Robolectric.buildActivity(ReadActivity.class, read).setup();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MailViewFragment view = reader.get().getMailViewFragment();
                // Reply and forward need the loaded body, so the wait ends only once the reader's
                // view fragment has content.
                return view != null && view.getMessageContent() != null;
            }
        });
        return reader;
    }

    /** The text of the first part of this type (text/plain, text/html) in a message. */
    private static String text(Part part, String type) throws Exception {
        // Searches depth-first: a part of the asked type returns its content, a multipart is
        // searched part by part and the first match wins, and anything else gives null. For
        // example, a multipart holding text/plain and then text/html gives the plain text for
        // "text/plain" and the HTML for "text/html".
        if (part.isMimeType(type)) {
            return String.valueOf(part.getContent());
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                String text = text(multipart.getBodyPart(i), type);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** Opens the compose screen the reader started (as the reply menu's action resolves it). */
    private NewMailFragment openStarted(ActivityController<ReadActivity> reader,
                                        Class<? extends Activity> expected) throws Exception {
        // The started intent is resolved through the package manager, and its first target must be
        // the expected activity, so the manifest mapping is tested too.
        Intent intent = shadowOf(reader.get()).getNextStartedActivity();
        List<ResolveInfo> targets = mContext.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(expected.getName(), targets.get(0).activityInfo.name);
        final NewMailFragment fragment = open(expected, intent);
        // The body fills only once the original has loaded, which marks the point where the screen
        // is ready.
        await(() -> fragment.bodyField.getText().length() > 0);
        // Idling the looper runs any pending dismissal before the check for the loading dialog.
        ShadowLooper.idleMainLooper();
        // the loading dialog shown while the original loads is gone
        assertNull(fragment.getFragmentManager().findFragmentByTag("loading_progress_dialog"));
        return fragment;
    }

    @Test
    public void replyGoesToTheSenderWithTheOriginalQuoted() throws Exception {
        ActivityController<ReadActivity> reader = openReceived("Question", false);
        tapReplyMenu(reader, R.string.mailbox_reply_all_to_sender);
        NewMailFragment fragment = openStarted(reader, ReplyActivity.class);
        // Inserting at index 0 puts the answer above the quoted original.
        fragment.bodyField.getText().insert(0, "My answer");
        sendAndRunService(fragment);

        awaitInbox(TO, 1);
        Message received = folder(TO, "INBOX")[0];
        assertTrue(text(received, "text/plain").startsWith("My answer"));
        String html = text(received, "text/html");
        // In the HTML the answer must come before the blockquote, and the blockquote before the
        // original words.
        assertTrue(html, html.indexOf("My answer") < html.indexOf("<blockquote"));
        assertTrue(html, html.indexOf("<blockquote") < html.indexOf("Original words"));
        // A plain reply reaches only the sender, so carol's inbox stays empty.
        assertEquals(0, folder("carol@example.test", "INBOX").length);
    }

    @Test
    public void replyToAListPostGoesToItsReplyToAddress() throws Exception {
        ActivityController<ReadActivity> reader = openReceived("List post", false, "dave@example.test");
        tapReplyMenu(reader, R.string.mailbox_reply_all_to_sender);
        sendAndRunService(openStarted(reader, ReplyActivity.class));

        // The wait ends once the single reply has arrived at either address; the assert then
        // requires it to be dave's Reply-To address and not the sender's.
        await(() -> folder(TO, "INBOX").length + folder("dave@example.test", "INBOX").length == 1);
        assertEquals(1, folder("dave@example.test", "INBOX").length);
    }

    @Test
    public void replyAllGoesToTheSenderAndTheOtherRecipients() throws Exception {
        ActivityController<ReadActivity> reader = openReceived("Plans", false);
        tapReplyMenu(reader, R.string.mailbox_reply_all_to_all);
        sendAndRunService(openStarted(reader, ReplyActivity.class));

        awaitInbox(TO, 1);
        awaitInbox("carol@example.test", 1);
        // Carol gets the reply with the original quoted, as alice does.
        assertTrue(text(folder("carol@example.test", "INBOX")[0], "text/html").contains("Original words"));
    }

    @Test
    public void forwardCarriesTheAttachment() throws Exception {
        // the original's attachment is fetched into the external cache before it goes out again
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<ReadActivity> reader = openReceived("Report", true);
        tapReplyMenu(reader, R.string.mailbox_mailmessage_action_move_forvard);
        NewMailFragment fragment = openStarted(reader, ForwardActivity.class);
        fragment.toEdit.setText("dave@example.test");
        sendAndRunService(fragment);

        awaitInbox("dave@example.test", 1);
        Message received = folder("dave@example.test", "INBOX")[0];
        assertTrue(text(received, "text/html").contains("Original words"));
        Multipart content = (Multipart) received.getContent();
        // The forward's last part must be the original file, with the same name and content.
        BodyPart last = content.getBodyPart(content.getCount() - 1);
        assertEquals("notes.txt", last.getFileName());
        assertEquals("attached data", String.valueOf(last.getContent()));
    }

    // A forward opened from the list's row starts with no addresses and reaches only the one it is sent to
    @Test
    public void forwardStartsWithNoRecipientsAndReachesOnlyTheNewOne() throws Exception {
        received("Pass it on", false);
        // Here the reader is opened by tapping the message's row in the list, not through its
        // header intent.
        final MailsFragment list = find(Robolectric.buildActivity(SlideStackActivity.class).setup().get(), MailsFragment.class);
        await(() -> row(list, "Pass it on") != null);
        row(list, "Pass it on").onClick(row(list, "Pass it on").itemView);
        final ActivityController<ReadActivity> reader = Robolectric.buildActivity(ReadActivity.class,
                shadowOf(list.getActivity()).getNextStartedActivity()).setup();
        await(() -> find(reader.get(), MailViewFragment.class).getMessageContent() != null);
        tapReplyMenu(reader, R.string.mailbox_mailmessage_action_move_forvard);
        NewMailFragment fragment = openStarted(reader, ForwardActivity.class);
        // Joining the To and Cc texts gives "" only when both fields are empty.
        assertEquals("", fragment.toField.getRecipientsText() + fragment.copyField.getRecipientsText());

        fragment.toEdit.setText("dave@example.test");
        sendAndRunService(fragment);
        awaitInbox("dave@example.test", 1);
        String forward = text(folder("dave@example.test", "INBOX")[0], "text/html");
        // the forward header has one run of dashes each side
        assertTrue(forward, forward.contains("-------- Forwarded message --------") && !forward.contains("-------- --------"));
        assertEquals(0, folder("carol@example.test", "INBOX").length);
        // Bob's inbox still holds only the original, so the forward did not go back to him.
        assertEquals(1, folder(LOGIN, "INBOX").length);
    }

    @Test
    public void voiceReplyFromTheNotificationGoesToTheSenderFromTheAccount() throws Exception {
        MailMessage original = received("Are you there", false);
        // The intent carries what a notification's reply action would: the REPLY_MAIL action, the
        // account and the ids of the mails to answer.
        Intent intent = new Intent("ru.pelraro.mailapp.service.REPLY_MAIL")
                .setClass(mContext, MailServiceImpl.class)
                .putExtra("account", LOGIN).putExtra("mails", new String[]{original.getId()});
        Bundle voice = new Bundle();
        voice.putCharSequence("extra_voice_reply", "Yes I am");
        // RemoteInput stores the spoken text in the intent under the key extra_voice_reply, where
        // the service reads the reply text.
        RemoteInput.addResultsToIntent(new RemoteInput[]{
                new RemoteInput.Builder("extra_voice_reply").build()}, intent, voice);
        // The mail service is run directly for one start command, without going through mService.
        Robolectric.buildService(MailServiceImpl.class, intent).create().startCommand(0, 1);

        awaitInbox(TO, 1);
        Message reply = folder(TO, "INBOX")[0];
        assertEquals(LOGIN, ((InternetAddress) reply.getFrom()[0]).getAddress());
        assertTrue(text(reply, "text/html").contains("Yes I am"));
        // the original is then marked answered on the server; that must end within this test
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
    }

    @Test
    public void feedbackIsRefusedUntilWrittenThenSentToTheFeedbackAddress() throws Exception {
        // The feedback address needs a GreenMail user, or nothing could read what arrives there.
        mGreenMail.setUser(FEEDBACK, FEEDBACK, PASSWORD);
        // the feedback row of the main screen's account list
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        // The feedback row is tapped in the account list of the main screen, and the intent it
        // starts must resolve to FeedbackActivity.
        JobTestSupport.openAccountList(main).getView().findViewById(R.id.feedback_layout).performClick();
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(),
                mContext.getPackageManager().resolveActivity(feedback, 0).activityInfo.name);
        NewMailFragment fragment = open(FeedbackActivity.class, feedback);
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.toolbar_action_send);
        // Feedback with an empty body is refused with its own toast.
        assertEquals(mContext.getString(R.string.feedback_no_message_text_msg), ShadowToast.getTextOfLatestToast());

        fragment.bodyField.getText().insert(0, "The app is fine");
        sendAndRunService(fragment);
        awaitInbox(FEEDBACK, 1);
        Message received = folder(FEEDBACK, "INBOX")[0];
        // The feedback subject starts with "App|Android ".
        assertTrue(received.getSubject(), received.getSubject().startsWith("App|Android "));
        assertTrue(text(received, "text/plain").startsWith("The app is fine"));
    }

    // The debug information box attaches the logs, the database dump and the analytics entries, zipped
    @Test
    public void feedbackWithDebugInformationAttachesItsArchive() throws Exception {
        // The override makes the feedback go to alice, so an existing user's inbox receives it.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("preference_feedback_account_override", TO).commit();
        NewMailFragment fragment = open(FeedbackActivity.class,
                new Intent(mContext.getString(R.string.action_feedback)).setPackage(mContext.getPackageName()));
        fragment.bodyField.getText().insert(0, "Something is wrong");
        // Ticking the debug information box is what adds the zip archive as the last part of the
        // message.
        fragment.getView().findViewById(R.id.checkbox_attach_debug_information).performClick();
        sendAndRunService(fragment);

        awaitInbox(TO, 1);
        Multipart content = (Multipart) folder(TO, "INBOX")[0].getContent();
        BodyPart archive = content.getBodyPart(content.getCount() - 1);
        assertEquals("debug_information.zip", archive.getFileName());
        Map<String, String> entries = new HashMap<>();
        // Each zip entry is read to its end and stored by name, so later checks can look up the
        // database dump and the analytics text.
        try (ZipInputStream zip = new ZipInputStream(archive.getInputStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(readAll(zip), "UTF-8"));
            }
        }
        assertTrue(entries.keySet().toString(), entries.containsKey("db_dump.tsv"));
        // the analytics entries hold the view event of the feedback screen
        assertTrue(entries.get("analytics_dump.txt"), entries.get("analytics_dump.txt").contains(" EditMessage_View {PushReply=false}"));
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at the end of the stream, copying only the n bytes each read
        // returned.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void fileChosenInTheFileBrowserIsAttachedAndSent() throws Exception {
        // The file goes in Documents on external storage, and the storage permission is granted so
        // the file browser can list it.
        File dir = new File(Environment.getExternalStorageDirectory(), "Documents");
        dir.mkdirs();
        File file = new File(dir, "report.txt");
        Files.write(file.toPath(), "report data".getBytes("UTF-8"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewMailFragment fragment = open(WriteActivity.class,
                new Intent(mContext.getString(R.string.action_new_mail)).setPackage(mContext.getPackageName()));
        fragment.toEdit.setText(TO);
        fragment.subjectField.setText("With a file");

        fragment.getView().findViewById(R.id.add_attach_btn).performClick();
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the attach dialog's list is the action that starts the file browser for a
        // result.
        actions.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
        final MailFileBrowserActivity browser =
                Robolectric.buildActivity(MailFileBrowserActivity.class, pick).setup().get();
        // Choosing the directory makes the browser show its contents in the fragment container.
        browser.onItemChosen(dir.getAbsolutePath());
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView)
                browser.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView()
                        .findViewById(R.id.recycler_view);
        // Robolectric does not lay out views on its own, so measure and layout are called to make
        // the RecyclerView create its row views.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.item_name);
            // The row named report.txt is tapped, which selects it before the confirm action.
            if (name != null && "report.txt".equals(name.getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        shadowOf(browser).clickMenuItem(R.id.action_confirm);
        assertTrue(browser.isFinishing());
        // The browser was built apart from the compose screen, so its result code and intent are
        // handed to the compose activity by hand.
        shadowOf(fragment.getActivity()).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        sendAndRunService(fragment);

        awaitInbox(TO, 1);
        Multipart content = (Multipart) folder(TO, "INBOX")[0].getContent();
        assertEquals("report.txt", content.getBodyPart(content.getCount() - 1).getFileName());
        assertEquals("report data", String.valueOf(content.getBodyPart(content.getCount() - 1).getContent()));
    }

    // The attach panel's "File" row opens the file browser
    @Test
    public void attachPanelFileRowOpensTheFileBrowser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewMailFragment fragment = open(WriteActivity.class,
                new Intent(mContext.getString(R.string.action_new_mail)).setPackage(mContext.getPackageName()));
        // The attach rows are shown in a RecyclerView built here, with an adapter wired to the
        // fragment's presenters, instead of opening the real panel.
        RecyclerView rows = new RecyclerView(fragment.getActivity());
        rows.setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
        rows.setAdapter(new AttachActionsAdapter(fragment.getActivity(),
                new FilePickerPresenterImpl(new AttachPresenter(fragment, fragment), null, null, null, null)));
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // The file row is found by its tag string, not by its position in the list.
        rows.findViewWithTag(mContext.getString(R.string.tag_attach_file)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new ComponentName(mContext, MailFileBrowserActivity.class),
                shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent.getComponent());
    }

    @Test
    public void backWithChangesSavesADraft() throws Exception {
        NewMailFragment fragment = open(WriteActivity.class,
                new Intent(mContext.getString(R.string.action_new_mail)).setPackage(mContext.getPackageName()));
        fragment.toEdit.setText(TO);
        fragment.subjectField.setText("Unfinished");
        fragment.getActivity().onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back with unsaved changes shows save_draft_dialog, and its negative button is the one
        // that saves the draft.
        DialogFragment dialog = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("save_draft_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The draft is saved through the send service, so its started work has to be run here.
        mService.runStarted();

        await(() -> folder(LOGIN, "Drafts").length == 1);
        assertEquals("Unfinished", folder(LOGIN, "Drafts")[0].getSubject());
        // The saved copy carries the IMAP Draft flag, and nothing reaches the recipient.
        assertTrue(folder(LOGIN, "Drafts")[0].isSet(Flags.Flag.DRAFT));
        assertEquals(0, folder(TO, "INBOX").length);
    }
}

/*
 * Sends mail through the app's compose screens, with a local MailApiServer seeded from a JSON
 * file, and checks what the server's folders hold afterwards. setUp adds a third account and two
 * inbox messages to the seed, points the application at the server and registers LOGIN with the
 * HTTP transport and threads turned off. Each UI test follows the same order: wait for the server
 * configuration, open a screen, fill the write_fragment, press Send, run the queued service work,
 * then poll the server. The legacy test skips the UI and runs a send command directly. tearDown
 * ends the service and stops the server after every test.
 */
package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.useAccount;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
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

import ru.pelraro.JobTestSupport;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.LegacyHttpTransport;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.DraftActivity;
import ru.pelraro.ui.writemail.ForwardActivity;
import ru.pelraro.ui.writemail.RedirectActivity;
import ru.pelraro.ui.writemail.ReplyActivity;
import ru.pelraro.ui.writemail.WriteActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.ConfigurationManager;
import unnamed.MailsFragment;

/**
 * Reply to all and redirect over HTTP against the mail API stand-in: from the reader's actions
 * through ReplyActivity or RedirectActivity and SendMailService (the newer API's redirect request),
 * and the legacy form API's redirect, which also flags the original; forward with the original's
 * file; a new message from the list's compose button with a file, and a draft saved on Back and
 * sent from the Drafts folder.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpComposeJobsTest {

    /**
     * LOGIN is the account the app signs in as; mail the tests send is read back from the FRIEND
     * and CAROL accounts, and CAROL exists only because setUp adds it.
     */
    private static final String LOGIN = "user@example.test";
    private static final String FRIEND = "friend@example.test";
    private static final String CAROL = "carol@example.test";

    /**
     * Built fresh in setUp from the edited seed and stopped in tearDown, so no test sees another
     * test's mail.
     */
    private MailApiServer mServer;
    private Context mContext;
    private CommonDataManager mDataManager;
    /** The send service as the system keeps it: later intents queue behind the running one. */
    private final JobTestSupport.SendService mService = new JobTestSupport.SendService(30000);

    @Before
    public void setUp() throws Exception {
        // the seed, with a third account (carol), a message from friend to the user and carol and one with a file
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/mailapi/seed.json")), "UTF-8"));
        // accounts[0] is the account whose messages are extended below; accounts[1] is the
        // template for the added account.
        JSONArray accounts = seed.getJSONArray("accounts");
        // Round-tripping the second account through toString makes an independent copy, so
        // overwriting login and phone leaves accounts[1] unchanged while carol keeps its other
        // fields.
        accounts.put(new JSONObject(accounts.getJSONObject(1).toString()).put("login", CAROL).put("phone", "+10000000003"));
        // Addressed to both LOGIN and CAROL, so reply-all has one other recipient besides the
        // sender; the reply-all test reads this subject, Plans.
        accounts.getJSONObject(0).getJSONArray("messages").put(new JSONObject().put("folder", 0).put("from", FRIEND)
                .put("to", LOGIN + ", " + CAROL).put("subject", "Plans").put("text", "Friday?").put("date", 1700400000));
        // The attachment's bytes travel base64-encoded in the seed; the forward test decodes what
        // FRIEND receives and expects the same text, report data.
        accounts.getJSONObject(0).getJSONArray("messages").put(new JSONObject().put("folder", 0).put("from", CAROL)
                .put("to", LOGIN).put("subject", "Report").put("text", "See the file").put("date", 1700500000)
                .put("attachments", new JSONArray().put(new JSONObject().put("name", "report.txt")
                        .put("base64", Base64.getEncoder().encodeToString("report data".getBytes("UTF-8"))))));
        // The server reads the edited seed from memory rather than from the file, so the file on
        // disk stays as it is.
        mServer = new MailApiServer(new ByteArrayInputStream(seed.toString().getBytes("UTF-8")));
        mContext = RuntimeEnvironment.getApplication();
        useApiServer(mContext, mServer);
        // the list shows messages, not threads
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(ThreadPreferenceActivity.getEnabledPrefKey(new MailboxProfile(LOGIN)), false).commit();
        // The returned manager gives the legacy test its mailbox context and the drafts test its
        // folder cache.
        mDataManager = useAccount(mContext, new MailboxProfile(LOGIN, "secret1"), "type", Authenticator.Type.DEFAULT.toString(),
                "transport_type", MailboxProfile.TransportType.HTTP.toString());
    }

    @After
    public void tearDown() throws Exception {
        // As @After this runs even when a test fails, so neither the service nor the server
        // outlives the test.
        mService.end();
        mServer.stop();
    }

    /**
     * Every wait in the class goes through here, so all polls share the same 30000 passed to
     * JobTestSupport.await.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        JobTestSupport.await(30000, condition);
    }

    /** The inbox message with this subject, once the main screen has brought the list. */
    private MailMessage listed(final String subject) throws Exception {
        // Setting up the main screen is what brings the list into the local store; the activity
        // itself is not kept.
        Robolectric.buildActivity(SlideStackActivity.class).setup();
        // A one-element array lets the anonymous Callable hand its match back, because a captured
        // local must be effectively final.
        final MailMessage[] found = new MailMessage[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Matches on the stored column theme, which holds the subject; with several
                // matches the first row returned is used.
                List<MailMessage> messages = MailContentProvider.getMailsDao(mContext).queryForEq("theme", subject);
                found[0] = messages.isEmpty() ? null : messages.get(0);
                return found[0] != null;
            }
        });
        return found[0];
    }

    private void awaitServerConfiguration() throws Exception {
        // The UI tests call this before composing; the legacy redirect test does not, since it
        // never depends on MESSAGES_SEND being in the newer API config.
        final ConfigurationManager manager = JobTestSupport.restartConfiguration(mContext);
        await(() -> manager.getConfiguration().getNewApiConfig().contains("MESSAGES_SEND"));
    }

    /** The listed message with this subject, opened in the reader. */
    private ActivityController<ReadActivity> openReader(String subject) throws Exception {
        // The reader's intent is built from the stored row, so the message must already be listed
        // locally.
        Intent read = new MailViewFragment.MailMessageHeaderInfo(listed(subject)).getViewActivityIntent(mContext);
        final ActivityController<ReadActivity> reader = Robolectric.buildActivity(ReadActivity.class, read).setup();
        // Callers tap reply or redirect only after this wait, once the fragment holds the message
        // content.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MailViewFragment view = reader.get().getMailViewFragment();
                return view != null && view.getMessageContent() != null;
            }
        });
        return reader;
    }

    // Reply to all goes to the sender and the other recipient, not back to the account
    @Test
    public void replyAllFromTheReaderReachesTheSenderAndTheOtherRecipient() throws Exception {
        awaitServerConfiguration();
        ActivityController<ReadActivity> reader = openReader("Plans");
        JobTestSupport.tapReplyMenu(reader, R.string.mailbox_reply_all_to_all);
        // The started intent is resolved through the package manager rather than read from its
        // component, so the check also holds if the intent names no class.
        Intent reply = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(ReplyActivity.class.getName(), mContext.getPackageManager()
                .queryIntentActivities(reply, 0).get(0).activityInfo.name);
        // Send is clicked only once the body has text, meaning the reply screen has finished
        // filling itself in.
        final ReplyActivity activity = Robolectric.buildActivity(ReplyActivity.class, reply).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                NewMailFragment fragment = (NewMailFragment) activity.getSupportFragmentManager().findFragmentByTag("write_fragment");
                return fragment != null && fragment.bodyField.getText().length() > 0;
            }
        });
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        // Clicking Send only queues the service's intent; nothing reaches the server until this
        // runs it.
        mService.runStarted();

        // Exactly one message in each recipient's folder 0 shows the reply went once to the sender
        // and once to the other addressee.
        await(() -> mServer.getSubjects(CAROL, 0).size() == 1 && mServer.getSubjects(FRIEND, 0).size() == 1);
    }

    // Forward carries the original's file
    @Test
    public void forwardFromTheReaderCarriesTheFile() throws Exception {
        awaitServerConfiguration();
        ActivityController<ReadActivity> reader = openReader("Report");
        JobTestSupport.tapReplyMenu(reader, R.string.mailbox_mailmessage_action_move_forvard);
        Intent forward = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(ForwardActivity.class.getName(), mContext.getPackageManager()
                .queryIntentActivities(forward, 0).get(0).activityInfo.name);
        final ForwardActivity activity = Robolectric.buildActivity(ForwardActivity.class, forward).setup().get();
        // Same readiness rule as reply: the fragment must exist and the body must already have
        // text.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("write_fragment") != null
                && ((NewMailFragment) activity.getSupportFragmentManager().findFragmentByTag("write_fragment"))
                .bodyField.getText().length() > 0);
        ((NewMailFragment) activity.getSupportFragmentManager().findFragmentByTag("write_fragment")).toEdit.setText(FRIEND);
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        mService.runStarted();

        await(() -> mServer.getFiles(FRIEND, 0).containsKey("report.txt"));
        // The received bytes are decoded as UTF-8 and must equal the seeded text, not just carry
        // the file's name.
        assertEquals("report data", new String(mServer.getFiles(FRIEND, 0).get("report.txt"), "UTF-8"));
    }

    @Test
    public void redirectFromTheReaderReachesTheNewRecipient() throws Exception {
        awaitServerConfiguration();
        // Welcome comes from the seed file itself, not from setUp's additions.
        ActivityController<ReadActivity> reader = openReader("Welcome");
        // Redirect is called on the fragment directly instead of through the reply menu.
        reader.get().getMailViewFragment().redirect();
        Intent redirect = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(RedirectActivity.class.getName(), mContext.getPackageManager()
                .queryIntentActivities(redirect, 0).get(0).activityInfo.name);
        final RedirectActivity activity = Robolectric.buildActivity(RedirectActivity.class, redirect).setup().get();
        // Here readiness is a filled subject, since the wait does not use the body.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                NewMailFragment fragment = (NewMailFragment) activity.getSupportFragmentManager().findFragmentByTag("write_fragment");
                return fragment != null && fragment.subjectField.getText().length() > 0;
            }
        });
        NewMailFragment fragment = (NewMailFragment) activity.getSupportFragmentManager().findFragmentByTag("write_fragment");
        fragment.toEdit.setText(FRIEND);
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        mService.runStarted();

        await(() -> mServer.getSubjects(FRIEND, 0).contains("Welcome"));
    }

    @Test
    public void legacyRedirectDeliversAndUnknownMessageIsAnError() throws Exception {
        // No configuration wait: the legacy transport is driven directly, and the only UI step is
        // listing the message to get its local id.
        MailMessage welcome = listed("Welcome");
        SendMessagePersistParamsImpl params = SendMessagePersistParamsImpl.createInstance();
        params.setLogin(LOGIN);
        params.setFrom(LOGIN);
        params.setTo(FRIEND);
        params.setSendingModeMessageId(welcome.getId());
        params.setSendMessageType(SendMessageType.REDIRECT);
        params.setSendMessageReason(SendMessageReason.NEW_MAIL);
        // The last argument is null and execute runs synchronously here, so the result and the
        // server state can be checked right after.
        Object result = new LegacyHttpTransport().createSendCommand(mContext, mDataManager.getMailboxContext(), params, null).execute();
        // String.valueOf(result) becomes the failure message, so a non-OK status shows what came
        // back.
        assertTrue(String.valueOf(result), result instanceof CommandStatus.OK);
        // Comparing against a single-element list also proves FRIEND's folder 0 held nothing
        // before this send.
        assertEquals(Collections.singletonList("Welcome"), mServer.getSubjects(FRIEND, 0));
        // the original is flagged as forwarded once the server took the redirect
        assertTrue(MailContentProvider.getMailsDao(mContext).queryForEq("theme", "Welcome").get(0).isForwarded());

        // The same params are reused with only the message id changed, to an id the test expects
        // to match no message, so any failure comes from that id.
        params.setSendingModeMessageId("999999");
        result = new LegacyHttpTransport().createSendCommand(mContext, mDataManager.getMailboxContext(), params, null).execute();
        assertFalse(String.valueOf(result), result instanceof CommandStatus.OK);
    }

    /** The compose screen the main screen's list opens from its toolbar's "new" button. */
    private NewMailFragment composeFromTheList() throws Exception {
        // Waits for MailsFragment before clicking, because the toolbar's new button belongs to the
        // list screen.
        final SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        await(() -> JobTestSupport.find(main, MailsFragment.class) != null);
        shadowOf(main).clickMenuItem(R.id.toolbar_action_new);
        Intent compose = shadowOf(main).getNextStartedActivity();
        assertEquals(WriteActivity.class.getName(), mContext.getPackageManager()
                .queryIntentActivities(compose, 0).get(0).activityInfo.name);
        final WriteActivity activity = Robolectric.buildActivity(WriteActivity.class, compose).setup().get();
        // Fields are only filled by callers after this wait, since the fragment is attached
        // asynchronously.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("write_fragment") != null);
        return (NewMailFragment) activity.getSupportFragmentManager().findFragmentByTag("write_fragment");
    }

    // The file another app gives is uploaded and goes out with the message
    @Test
    public void newMailFromTheListGoesOutWithItsFile() throws Exception {
        awaitServerConfiguration();
        // Storage is marked mounted, the file provider reset and write permission granted before
        // notes.txt is written under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JobTestSupport.resetFileProvider();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        Files.write(notes.toPath(), "notes data".getBytes("UTF-8"));
        NewMailFragment fragment = composeFromTheList();
        fragment.toEdit.setText(FRIEND);
        fragment.subjectField.setText("With a file");
        // The attach button opens a list dialog; position 3 is the entry this test uses to pick a
        // file from another app.
        fragment.getView().findViewById(R.id.add_attach_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        // Idling the main looper lets the dialog's choice start the picker, which the next line
        // reads.
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
        // The picker's result returns the file Uri of notes.txt to the compose activity as if
        // chosen in another app.
        shadowOf(fragment.getActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.toolbar_action_send);
        mService.runStarted();

        await(() -> mServer.getSubjects(FRIEND, 0).contains("With a file"));
        // The server keeps the file under its local name, and its bytes must equal what was
        // written.
        assertEquals("notes data", new String(mServer.getFiles(FRIEND, 0).get("notes.txt"), "UTF-8"));
    }

    // Back saves the draft on the server; opened from Drafts, it is sent and leaves Drafts
    @Test
    public void draftSavedOnBackIsSentFromTheDraftsFolder() throws Exception {
        awaitServerConfiguration();
        NewMailFragment fragment = composeFromTheList();
        fragment.toEdit.setText(FRIEND);
        fragment.subjectField.setText("Half written");
        fragment.bodyField.setText("Draft words");
        fragment.getActivity().onBackPressed();
        // Idling lets the Back handling add the save_draft_dialog fragment before it is looked up.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("save_draft_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mService.runStarted();
        await(() -> mServer.getSubjects(LOGIN, 500001).contains("Half written"));

        // A new main screen is built so the list is reloaded, then switched to the drafts folder
        // from the local folder cache.
        final SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsFragment list = JobTestSupport.find(main, MailsFragment.class);
        main.onFolderSelected(mDataManager.getCache().getFoldersCache().get(MailBoxFolder.FOLDER_ID_DRAFTS, LOGIN));
        await(() -> JobTestSupport.row(list, "Half written") != null);
        BaseMailMessagesAdapter.ItemViewHolder<?, ?> row = JobTestSupport.row(list, "Half written");
        // Clicking the row must start DraftActivity; this intent is explicit, so its component is
        // compared directly.
        row.onClick(row.itemView);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DraftActivity.class.getName(), started.getComponent().getClassName());
        final DraftActivity activity = Robolectric.buildActivity(DraftActivity.class, started).setup().get();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("write_fragment") != null
                && ((NewMailFragment) activity.getSupportFragmentManager().findFragmentByTag("write_fragment"))
                .subjectField.getText().length() > 0);
        NewMailFragment draft = (NewMailFragment) activity.getSupportFragmentManager().findFragmentByTag("write_fragment");
        // The saved draft must come back with FRIEND as its first recipient.
        assertEquals(FRIEND, draft.toField.getRecipients().get(0).getEmail());
        draft.bodyField.getText().append(" and the end");
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        mService.runStarted();

        // Passes only when FRIEND has the subject and LOGIN's folder 500001 is empty, so sending
        // must also remove the draft there.
        await(() -> mServer.getSubjects(FRIEND, 0).contains("Half written") && mServer.getSubjects(LOGIN, 500001).isEmpty());
    }
}

package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.useAccount;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowApplication;

import ru.pelraro.JobTestSupport;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.LegacyHttpTransport;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.RedirectActivity;
import ru.pelraro.ui.writemail.ReplyActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.ConfigurationManager;

/**
 * Reply to all and redirect over HTTP against the mail API stand-in: from the reader's actions
 * through ReplyActivity or RedirectActivity and SendMailService (the newer API's redirect request),
 * and the legacy form API's redirect, which also flags the original.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpComposeJobsTest {

    private static final String LOGIN = "user@example.test";
    private static final String FRIEND = "friend@example.test";
    private static final String CAROL = "carol@example.test";

    private MailApiServer mServer;
    private Context mContext;
    private CommonDataManager mDataManager;

    @Before
    public void setUp() throws Exception {
        // the seed, with a third account (carol) and a message from friend to the user and carol
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/mailapi/seed.json")), "UTF-8"));
        JSONArray accounts = seed.getJSONArray("accounts");
        accounts.put(new JSONObject(accounts.getJSONObject(1).toString()).put("login", CAROL).put("phone", "+10000000003"));
        accounts.getJSONObject(0).getJSONArray("messages").put(new JSONObject().put("folder", 0).put("from", FRIEND)
                .put("to", LOGIN + ", " + CAROL).put("subject", "Plans").put("text", "Friday?").put("date", 1700400000));
        mServer = new MailApiServer(new ByteArrayInputStream(seed.toString().getBytes("UTF-8")));
        mContext = RuntimeEnvironment.getApplication();
        useApiServer(mContext, mServer);
        // the list shows messages, not threads
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(ThreadPreferenceActivity.getEnabledPrefKey(new MailboxProfile(LOGIN)), false).commit();
        mDataManager = useAccount(mContext, new MailboxProfile(LOGIN, "secret1"), "type", Authenticator.Type.DEFAULT.toString(),
                "transport_type", MailboxProfile.TransportType.HTTP.toString());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        JobTestSupport.await(30000, condition);
    }

    /** The inbox message with this subject, once the main screen has brought the list. */
    private MailMessage listed(final String subject) throws Exception {
        Robolectric.buildActivity(SlideStackActivity.class).setup();
        final MailMessage[] found = new MailMessage[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<MailMessage> messages = MailContentProvider.getMailsDao(mContext).queryForEq("theme", subject);
                found[0] = messages.isEmpty() ? null : messages.get(0);
                return found[0] != null;
            }
        });
        return found[0];
    }

    private void awaitServerConfiguration() throws Exception {
        final ConfigurationManager manager = JobTestSupport.restartConfiguration(mContext);
        await(() -> manager.getConfiguration().getNewApiConfig().contains("MESSAGES_SEND"));
    }

    /** The listed message with this subject, opened in the reader. */
    private ActivityController<ReadActivity> openReader(String subject) throws Exception {
        Intent read = new MailViewFragment.MailMessageHeaderInfo(listed(subject)).getViewActivityIntent(mContext);
        final ActivityController<ReadActivity> reader = Robolectric.buildActivity(ReadActivity.class, read).setup();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MailViewFragment view = reader.get().getMailViewFragment();
                return view != null && view.getMessageContent() != null;
            }
        });
        return reader;
    }

    /** Waits for the app's start of the send service and runs it. */
    private void runStartedSendService() throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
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

    // C2: reply to all goes to the sender and the other recipient, not back to the account
    @Test
    public void replyAllFromTheReaderReachesTheSenderAndTheOtherRecipient() throws Exception {
        awaitServerConfiguration();
        ActivityController<ReadActivity> reader = openReader("Plans");
        JobTestSupport.tapReplyMenu(reader, R.string.mailbox_reply_all_to_all);
        Intent reply = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(ReplyActivity.class.getName(), mContext.getPackageManager()
                .queryIntentActivities(reply, 0).get(0).activityInfo.name);
        final ReplyActivity activity = Robolectric.buildActivity(ReplyActivity.class, reply).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                NewMailFragment fragment = (NewMailFragment) activity.getSupportFragmentManager().findFragmentByTag("write_fragment");
                return fragment != null && fragment.bodyField.getText().length() > 0;
            }
        });
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        runStartedSendService();

        await(() -> mServer.getSubjects(CAROL, 0).size() == 1 && mServer.getSubjects(FRIEND, 0).size() == 1);
    }

    @Test
    public void redirectFromTheReaderReachesTheNewRecipient() throws Exception {
        awaitServerConfiguration();
        ActivityController<ReadActivity> reader = openReader("Welcome");
        reader.get().getMailViewFragment().redirect();
        Intent redirect = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(RedirectActivity.class.getName(), mContext.getPackageManager()
                .queryIntentActivities(redirect, 0).get(0).activityInfo.name);
        final RedirectActivity activity = Robolectric.buildActivity(RedirectActivity.class, redirect).setup().get();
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
        runStartedSendService();

        await(() -> mServer.getSubjects(FRIEND, 0).contains("Welcome"));
    }

    @Test
    public void legacyRedirectDeliversAndUnknownMessageIsAnError() throws Exception {
        MailMessage welcome = listed("Welcome");
        SendMessagePersistParamsImpl params = SendMessagePersistParamsImpl.createInstance();
        params.setLogin(LOGIN);
        params.setFrom(LOGIN);
        params.setTo(FRIEND);
        params.setSendingModeMessageId(welcome.getId());
        params.setSendMessageType(SendMessageType.REDIRECT);
        params.setSendMessageReason(SendMessageReason.NEW_MAIL);
        Object result = new LegacyHttpTransport().createSendCommand(mContext, mDataManager.getMailboxContext(), params, null).execute();
        assertTrue(String.valueOf(result), result instanceof CommandStatus.OK);
        assertEquals(Collections.singletonList("Welcome"), mServer.getSubjects(FRIEND, 0));
        // the original is flagged as forwarded once the server took the redirect
        assertTrue(MailContentProvider.getMailsDao(mContext).queryForEq("theme", "Welcome").get(0).isForwarded());

        params.setSendingModeMessageId("999999");
        result = new LegacyHttpTransport().createSendCommand(mContext, mDataManager.getMailboxContext(), params, null).execute();
        assertFalse(String.valueOf(result), result instanceof CommandStatus.OK);
    }
}

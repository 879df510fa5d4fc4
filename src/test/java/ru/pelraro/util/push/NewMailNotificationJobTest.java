/*
 * Runs the new-mail path end to end under Robolectric against a GreenMail server. setUp signs an
 * IMAP account in and waits for its folders. scheduleJob then finds the local pushes alarm. poll
 * feeds that alarm's intent to the direct driver and waits until the job unbinds.
 * showStartedNotifications runs the notification service on every show intent the poll queued. The
 * helpers must run in that order, because each one reads shadow state the previous one left, and
 * showStartedNotifications consumes the started-service queue as it reads it. tap goes on from a
 * shown notification and runs the action and the offline sync job it starts.
 */
package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.refreshAccountNow;
import static ru.pelraro.JobTestSupport.runStartedJob;
import static ru.pelraro.JobTestSupport.startGreenMail;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.List;

import jakarta.mail.Flags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

import ru.pelraro.Locator;
import ru.pelraro.mailapp.service.MailServiceImpl;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.sync.DirectIntentReceiver;
import ru.pelraro.sync.OfflineSyncTaskService;
import ru.pelraro.sync.PollLocalPushesService;

import tormail.mail.ru.R;

import unnamed.ConfigurationManager;
import unnamed.LocalPushesCommand;
import unnamed.PushMessageBundleHelper;

/**
 * A message arrives on the IMAP server; the local pushes job, scheduled from the configuration
 * and run by the direct driver when its alarm goes off, polls the inbox and a new-mail notification
 * shows the message and the prefetcher is asked for it; polling again does not notify it twice.
 * The notification's actions mark the message read and flag it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMailNotificationJobTest {

    /**
     * The same pair is given to the mail server and to the stored profile, so the app's polling
     * logs in as the user that test mail is sent to.
     */
    private static final String LOGIN = "user@example.test";
    private static final String PASSWORD = "secret";

    /**
     * Started in each setUp and stopped in tearDown, so no server outlives its test.
     */
    private GreenMail mGreenMail;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mGreenMail = startGreenMail(LOGIN, PASSWORD);
        mApp = RuntimeEnvironment.getApplication();

        // Stored as a sign-in stores an IMAP account: the system account, then the profile.
        MailboxProfile profile = new MailboxProfile(LOGIN, PASSWORD).switchTransport(MailboxProfile.TransportType.IMAP);
        // The transport_type extra repeats on the system account the IMAP transport already chosen
        // on the profile.
        addAccount(mApp, profile, "type", "DEFAULT", "transport_type", MailboxProfile.TransportType.IMAP.toString());
        refreshAccountNow(mApp, profile);
        // The account's folders are loaded once it is chosen; mail sent from here on is new mail.
        await("the folders were not loaded", 30000, () -> !MailContentProvider.getDao(mApp, MailBoxFolder.class)
                .queryForEq("account", LOGIN).isEmpty());
    }

    @After
    public void tearDown() {
        mGreenMail.stop();
    }

    /** Schedules the local pushes job from the configuration and returns the intent its alarm sends. */
    private Intent scheduleJob() {
        // Executing the command with the current configuration registers the alarms. The loop
        // below then looks among all scheduled alarms for the one this test needs.
        new LocalPushesCommand(mApp, Locator.from(mApp).locate(ConfigurationManager.class).getConfiguration()).execute();
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only the alarm whose saved intent carries the local pushes tag counts; any other
            // scheduled alarm is skipped.
            if ("tormail.mail.ru.local_pushes".equals(intent.getStringExtra("extra_service_tag"))) {
                // A positive interval means the alarm was set to repeat rather than to fire once.
                assertTrue(alarm.getIntervalMs() > 0);
                return intent;
            }
        }
        // Reached only when no scheduled alarm carries the tag.
        throw new AssertionError("the local pushes job is not scheduled");
    }

    /** The alarm goes off: the direct driver binds to the polling service and waits for its job. */
    private void poll(Intent alarmIntent, PollLocalPushesService service) throws InterruptedException {
        // Robolectric answers a bind to the polling service with this instance's binder, so the
        // driver runs the job on the service the test holds.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, PollLocalPushesService.class), service.onBind(alarmIntent));
        // The count of unbound connections before the run is the baseline. When the job ends the
        // driver unbinds, which raises the count, and that rise is the only sign of completion
        // this method waits for.
        int unbound = shadowOf(mApp).getUnboundServiceConnections().size();
        DirectIntentReceiver receiver = Robolectric.buildService(DirectIntentReceiver.class, alarmIntent).create().get();
        receiver.onStartCommand(alarmIntent, 0, 1);
        // The wait allows up to 60 seconds of wall time and checks every 50 ms.
        long end = System.currentTimeMillis() + 60000;
        while (shadowOf(mApp).getUnboundServiceConnections().size() == unbound && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Idling runs work posted to the main looper, such as service connection callbacks,
            // which Robolectric otherwise holds back and which the job needs in order to move on.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the deadline passed with no new unbind.
        assertTrue("the job did not finish", shadowOf(mApp).getUnboundServiceConnections().size() > unbound);
    }

    /** Runs the notification service on each intent the poll started. */
    private int showStartedNotifications() {
        int started = 0;
        Intent intent;
        // getNextStartedService removes each intent it returns, so every intent is handled once
        // and a later call sees only services started after this one.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            // Other started services are drained too but not run, and they are not counted.
            if (ShowNotificationTask.ACTION_SHOW_NOTIFICATIONS.equals(intent.getAction())) {
                ShowNotificationTask task = Robolectric.buildService(ShowNotificationTask.class, intent).create().get();
                // Calling onHandleIntent directly runs the notification work on the test thread,
                // so it has finished before the count grows.
                task.onHandleIntent(intent);
                started++;
            }
        }
        // Lets notification updates posted to the main thread reach the notification manager
        // before callers inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    @Test
    public void newMailOnTheServerIsNotifiedOnce() throws Exception {
        // Sent over SMTP before the job is scheduled, so the first poll already finds it in the
        // inbox.
        GreenMailUtil.sendTextEmail(LOGIN, "friend@example.test", "Lunch today", "At noon?", mGreenMail.getSmtp().getServerSetup());
        // Waits up to 5 seconds for the server to have received one message.
        assertTrue(mGreenMail.waitForIncomingEmail(5000, 1));
        // This one service instance and the alarm intent below serve both polls, as repeated
        // firings of the same alarm would.
        PollLocalPushesService service = Robolectric.setupService(PollLocalPushesService.class);
        Intent alarm = scheduleJob();

        poll(alarm, service);
        // Exactly one show intent: one new message gives one notification run.
        assertEquals(1, showStartedNotifications());
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // The subject may appear in the text or in the title, so either passes; the failure
        // message prints both.
        assertTrue(String.valueOf(shadowOf(shown.get(0)).getContentText()) + " / " + shadowOf(shown.get(0)).getContentTitle(),
                String.valueOf(shadowOf(shown.get(0)).getContentText()).contains("Lunch today")
                        || String.valueOf(shadowOf(shown.get(0)).getContentTitle()).contains("Lunch today"));

        // The prefetcher is asked to load the notified message (among the other prefetch events,
        // such as network or battery changes, that go to the same sync adapter).
        final Account account = new Account(LOGIN, "tormail.pelraro.ru");
        // The sync status is null until a sync has been requested for this account and authority.
        // Its extras hold the latest request, so the check repeats until they carry a NewMailPush
        // with this subject.
        await("the prefetcher was not asked for the message", 30000, () -> {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "tormail.mail.ru.content");
            PushMessage push = status == null ? null : PushMessageBundleHelper.getPushMessage(status.syncExtras);
            return push instanceof NewMailPush && "Lunch today".equals(((NewMailPush) push).getSubject());
        });

        // The message is still on the server and unread, so this poll sees it again; the
        // assertions below require that it starts no show intent this time.
        poll(alarm, service);
        assertEquals(0, showStartedNotifications());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    /**
     * The user taps the action of the notification that has this title; the change is made in the
     * app at once and taken to the server by the offline sync job it starts.
     */
    private void tap(Notification notification, int title) throws InterruptedException {
        for (Notification.Action action : notification.actions) {
            // action.title is a CharSequence, so contentEquals compares its text with the resource
            // string.
            if (mApp.getString(title).contentEquals(action.title)) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                // The action's pending intent is handled by MailServiceImpl, as the system would
                // deliver it.
                Robolectric.buildService(MailServiceImpl.class, intent).create().get().onStartCommand(intent, 0, 1);
                // Runs the offline sync job that the action started, which carries the change to
                // the server.
                runStartedJob(mApp, OfflineSyncTaskService.class);
                // Only the first action with a matching title is tapped.
                return;
            }
        }
        throw new AssertionError("no action " + mApp.getString(title));
    }

    @Test
    public void notificationActionsChangeTheMessageOnTheServer() throws Exception {
        // The server-side inbox is read directly, so the flags checked below are the server's and
        // not the app's copy.
        GreenMailUser user = mGreenMail.getManagers().getUserManager().getUser(LOGIN);
        final MailFolder inbox = mGreenMail.getManagers().getImapHostManager().getInbox(user);
        GreenMailUtil.sendTextEmail(LOGIN, "friend@example.test", "Lunch today", "At noon?", mGreenMail.getSmtp().getServerSetup());
        assertTrue(mGreenMail.waitForIncomingEmail(5000, 1));
        poll(scheduleJob(), Robolectric.setupService(PollLocalPushesService.class));
        assertEquals(1, showStartedNotifications());
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only one message was sent, so the first notification is the one for it.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);

        // Waits below check the first and only inbox message on the server for each flag in turn.
        tap(shown, R.string.notification_action_mark_read);
        await("not marked read", 30000, () -> inbox.getMessages().get(0).isSet(Flags.Flag.SEEN));
        // The same notification object is tapped again, because its saved action intents stay
        // valid after the first action ran.
        tap(shown, R.string.notification_action_flag);
        await("not flagged", 30000, () -> inbox.getMessages().get(0).isSet(Flags.Flag.FLAGGED));
    }
}

/*
 * Robolectric tests of status notifications and the launcher badge, run against GreenMail for IMAP
 * accounts and MailApiServer for HTTP accounts. Helpers play the system's part: signIn writes the
 * account and profile, and poll runs the local pushes command, finds its alarm and drives
 * PollLocalPushesService until the job unbinds. newMailNotified delivers a message and runs the
 * ShowNotificationTask intents that poll started, while tap feeds a notification action's intent
 * to MailServiceImpl. notifications and badge read results back from the shadowed
 * NotificationManager and from the broadcast badge intents. setUp registers a receiver for the
 * badge action, so the app finds a launcher that takes counts.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.startGreenMail;
import static ru.pelraro.JobTestSupport.useApiServer;
import static ru.pelraro.JobTestSupport.useImapAccount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.support.v4.app.RemoteInput;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.pelraro.fragments.settings.PushSettingsActivity;
import ru.pelraro.mailapp.service.MailServiceImpl;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.sync.DirectIntentReceiver;
import ru.pelraro.sync.OfflineSyncTaskService;
import ru.pelraro.sync.PollLocalPushesService;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.push.CountPush;
import ru.pelraro.util.push.ShowNotificationTask;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.CommandFactory;
import unnamed.ConfigurationManager;
import unnamed.LocalPushesCommand;

/**
 * Status notifications. On an IMAP account (GreenMail on the ports assets/providers.json gives
 * example.test), from the local pushes job: a password the server no longer takes ends in the
 * "login needed" notification, and the launcher badge follows the unread mail. On an HTTP account
 * (the mail API stand-in): new mail is notified from the local pushes job; a refused re-login during
 * a notification's voice reply ends in the same notification; the server's count push sets the
 * badge unless the icon counter is switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationStatusJobTest {

    private static final String LOGIN = "user@example.test";
    private static final String PASSWORD = "secret";
    /**
     * Action the receiver registered in setUp filters for; badge() reads the count from the
     * broadcasts the app sends.
     */
    private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    /**
     * Timeout passed to every await in this class.
     */
    private static final long WAIT = 30000;

    private GreenMail mGreenMail;
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // a launcher that takes badge counts
        ComponentName launcher = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.BadgeReceiver");
        // Registers the receiver in the shadowed package manager and then gives it the badge
        // intent filter; badge() relies on the app finding this receiver.
        shadowOf(mApp.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(mApp.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE_ACTION));
    }

    @After
    public void tearDown() {
        // Only the IMAP tests start GreenMail; in the others the field stays null.
        if (mGreenMail != null) {
            mGreenMail.stop();
        }
    }

    /** Leaves what a sign-in leaves: the system account with its password, then the profile. */
    private MailboxProfile signIn(String password, MailboxProfile.TransportType transport) {
        // switchTransport returns the profile that is registered and returned, so its transport
        // matches the transport_type stored below.
        MailboxProfile profile = new MailboxProfile(LOGIN, password).switchTransport(transport);
        // The trailing pairs are stored as user data on the system account; transport_type records
        // the transport chosen for this profile.
        addAccount(mApp, profile, "type", "DEFAULT", "transport_type", transport.toString());
        // Registers the profile with the app only after the system account exists, the same order
        // a sign-in leaves.
        CommandFactory.create(new RefreshAccounts(mApp, Collections.singletonList(profile))).execute();
        return profile;
    }

    /** The IMAP account on GreenMail, chosen, its first sync over. */
    private void signInImap() throws Exception {
        // The server must be listening before useImapAccount, whose first sync connects to it.
        mGreenMail = startGreenMail(LOGIN, PASSWORD);
        useImapAccount(mApp, LOGIN, PASSWORD);
    }

    /** A message arrives; the local pushes job, run by its alarm, polls and notifies it. */
    private Notification newMailNotified() throws Exception {
        GreenMailUtil.sendTextEmail(LOGIN, "friend@example.test", "Lunch today", "At noon?", mGreenMail.getSmtp().getServerSetup());
        // Waits for delivery so the poll below sees the message, and fails if it has not arrived
        // within 5000 ms.
        assertTrue(mGreenMail.waitForIncomingEmail(5000, 1));
        poll();
        Intent intent;
        // Robolectric only records started services. Each recorded intent is taken off the queue,
        // and only show-notification intents are run through create and startCommand; the others
        // are dropped.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (ShowNotificationTask.ACTION_SHOW_NOTIFICATIONS.equals(intent.getAction())) {
                Robolectric.buildService(ShowNotificationTask.class, intent).create().startCommand(0, 1);
            }
        }
        // Exactly one notification is expected: the one for the message sent above.
        await("the new mail is not notified", WAIT, () -> notifications().size() == 1);
        return notifications().get(0);
    }

    /** The configuration schedules the local pushes job; its alarm goes off and the job runs to its end. */
    private void poll() throws Exception {
        // Executes the command that schedules the job from the current configuration; the alarm it
        // sets is then looked up rather than waited for.
        new LocalPushesCommand(mApp, Locator.from(mApp).locate(ConfigurationManager.class).getConfiguration()).execute();
        Intent alarm = null;
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Several alarms may be scheduled; the job's alarm is the one whose saved intent carries
        // the local pushes tag, and the last match wins.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if ("tormail.mail.ru.local_pushes".equals(intent.getStringExtra("extra_service_tag"))) {
                alarm = intent;
            }
        }
        // Fails here if the command scheduled no job, before any service is started.
        assertNotNull("the local pushes job is not scheduled", alarm);
        PollLocalPushesService service = Robolectric.setupService(PollLocalPushesService.class);
        // Ties the job's component name to this service instance, so a bind to
        // PollLocalPushesService is answered by the binder it returns for the alarm intent.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, PollLocalPushesService.class), service.onBind(alarm));
        // The count of unbound connections is taken before the start, so the await can tell when
        // the job's connection is released, which marks its end.
        final int unbound = shadowOf(mApp).getUnboundServiceConnections().size();
        // Starts DirectIntentReceiver with the alarm's intent, as the alarm would when it fires;
        // the binding registered above is what lets it reach the job.
        Robolectric.buildService(DirectIntentReceiver.class, alarm).create().get().onStartCommand(alarm, 0, 1);
        await("the job did not finish", WAIT, () -> shadowOf(mApp).getUnboundServiceConnections().size() > unbound);
    }

    /** The user taps the notification's action with this title. */
    private void tap(Notification notification, int title) {
        for (Notification.Action action : notification.actions) {
            // Actions are matched by their visible title, compared as text with the string
            // resource.
            if (mApp.getString(title).contentEquals(action.title)) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                // The action's pending intent is replayed straight into
                // MailServiceImpl.onStartCommand, without the system in between.
                Robolectric.buildService(MailServiceImpl.class, intent).create().get().onStartCommand(intent, 0, 1);
                return;
            }
        }
        // No action with that title is a test failure.
        throw new AssertionError("no action " + mApp.getString(title));
    }

    private List<Notification> notifications() {
        // Reads the notifications currently posted through the shadowed NotificationManager.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void refusedPasswordEndsInLoginNeededThatOpensTheAccount() throws Exception {
        signInImap();
        Notification newMail = newMailNotified();
        // The password is changed on the server (a restart drops the app's open session).
        mGreenMail.stop();
        mGreenMail = startGreenMail(LOGIN, "changed");
        // The next poll logs in with the old password, which the restarted server refuses.
        poll();
        final Account account = new Account(LOGIN, "tormail.pelraro.ru");
        // A refused login leaves this user-data marker on the system account; the wait ends only
        // once it is set.
        await("the refused account is not marked", WAIT,
                () -> "value_unauthorized".equals(AccountManager.get(mApp).getUserData(account, "key_unauthorized")));

        // Acting on the notification shown before the refusal, with the account now marked, is
        // what should bring up the login-needed notification.
        tap(newMail, R.string.notification_action_mark_read);
        Notification loginNeeded = null;
        // Picks the notification whose text is the login-needed string; if several match, the last
        // one is kept.
        for (Notification notification : notifications()) {
            if (mApp.getString(R.string.notification_error_need_login).contentEquals(shadowOf(notification).getContentText())) {
                loginNeeded = notification;
            }
        }
        assertNotNull("no login needed notification", loginNeeded);
        Intent open = shadowOf(loginNeeded.contentIntent).getSavedIntent();
        // resolveActivity shows which screen a tap would open; the profile_id extra carries the
        // account it should open.
        assertEquals(SlideStackActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        assertEquals(LOGIN, open.getStringExtra("profile_id"));
    }

    /** The stand-in's other account sends this mail to the user, as its own client would (query parameters, session cookie). */
    private static void sendFromFriend(int port, String subject) throws Exception {
        String api = "http://127.0.0.1:" + port + "/api/v1/";
        HttpURLConnection login = (HttpURLConnection) new URL(api + "auth/login?Login=friend@example.test&Password=secret2").openConnection();
        // Only the name=value part before the first semicolon of Set-Cookie is sent back as the
        // session cookie.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        // The subject is URL-encoded because it contains a space.
        HttpURLConnection send = (HttpURLConnection) new URL(api + "messages/send?to=" + LOGIN + "&subject="
                + URLEncoder.encode(subject, "UTF-8") + "&body_text=Hi").openConnection();
        send.setRequestProperty("Cookie", cookie);
        // getResponseCode sends the request; 200 shows the server accepted the message.
        assertEquals(200, send.getResponseCode());
    }

    @Test
    public void newMailOnTheHttpServerIsNotified() throws Exception {
        MailApiServer server = new MailApiServer();
        try {
            // useApiServer returns the port the server listens on, which sendFromFriend needs.
            int port = useApiServer(mApp, server);
            final CommonDataManager dataManager = JobTestSupport.useAccount(mApp, new MailboxProfile(LOGIN, "secret1"), "type", "DEFAULT");
            // A cached entry for folder 0L of LOGIN shows the first sync stored its folders; idle
            // requests show it has finished.
            await("the first sync did not end", WAIT, () -> dataManager.getCache().getFoldersCache().get(0L, LOGIN) != null
                    && RequestArbitor.from(mApp).hasNoActiveRequests());
            // a first poll takes in the mail already there
            poll();
            // Drains the services the first poll started, so only intents from the second poll are
            // run below.
            while (shadowOf(mApp).getNextStartedService() != null) {
            }
            sendFromFriend(port, "Lunch today");
            poll();
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                if (ShowNotificationTask.ACTION_SHOW_NOTIFICATIONS.equals(intent.getAction())) {
                    Robolectric.buildService(ShowNotificationTask.class, intent).create().startCommand(0, 1);
                }
            }
            // Either the title or the text may carry the subject, so both are searched.
            await("the new mail is not notified", WAIT, () -> {
                for (Notification notification : notifications()) {
                    if (String.valueOf(shadowOf(notification).getContentTitle()).contains("Lunch today")
                            || String.valueOf(shadowOf(notification).getContentText()).contains("Lunch today")) {
                        return true;
                    }
                }
                return false;
            });
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    /** The count the launcher was last told for this app. */
    private int badge() {
        // Stays -1 when no badge broadcast names this package. The last matching broadcast wins,
        // so the value is the most recent count sent.
        int count = -1;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (mApp.getPackageName().equals(intent.getStringExtra("badge_count_package_name"))) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void launcherBadgeFollowsTheUnreadMail() throws Exception {
        signInImap();
        Notification newMail = newMailNotified();
        // The new unread message should appear as a count of 1.
        await("the badge does not show the new mail", WAIT, () -> badge() == 1);
        tap(newMail, R.string.notification_action_mark_read);
        // The tap only starts OfflineSyncTaskService, and running it carries out the mark-read;
        // after that the count should fall to 0.
        JobTestSupport.runStartedJob(mApp, OfflineSyncTaskService.class);
        await("the badge still counts the read mail", WAIT, () -> badge() == 0);
    }

    /** The notification service handles the intent on its worker and stops itself. */
    private void runNotificationTask(Intent intent) throws Exception {
        // startCommand hands the intent to the service; the work itself may run on the service's
        // worker.
        final ShowNotificationTask task = Robolectric.buildService(ShowNotificationTask.class, intent).create().startCommand(0, 1).get();
        // isStoppedBySelf marks the end of the work, since the service stops itself once the
        // intent is handled.
        await("the notification service did not finish", WAIT, () -> shadowOf(task).isStoppedBySelf());
    }

    private Intent countPush(int unread) {
        // Builds the intent a count push arrives in for LOGIN, passing the same unread value to
        // both count arguments of CountPush.
        return new Intent(ShowNotificationTask.ACTION_UPDATE_NOTIFICATIONS)
                .putExtra(ShowNotificationTask.EXTRA_PUSH_MESSAGE, (Serializable) new CountPush(LOGIN, unread, unread));
    }

    @Test
    public void counterSwitchedOffClearsTheBadgeAndKeepsItOff() throws Exception {
        // no server (the test app's API host): the account's loads fail at once
        CommonDataManager.from(mApp).setAccount(signIn(PASSWORD, MailboxProfile.TransportType.HTTP));
        // While the counter is on, a count push of 3 reaches the badge.
        runNotificationTask(countPush(3));
        assertEquals(3, badge());

        // These extras choose what PushSettingsActivity shows; the counter checkbox is looked up
        // on that screen below.
        Intent open = new Intent(mApp, PushSettingsActivity.class).putExtra("extra_key", "push")
                .putExtra("extra_title", "Notifications").putExtra("extra_default_value", true);
        PushSettingsActivity settings = Robolectric.buildActivity(PushSettingsActivity.class, open).setup().get();
        CheckBoxPreference counter = (CheckBoxPreference) settings.findPreference("enable_counter_on_app_icon");
        // what a tap on the checkbox does
        if (counter.getOnPreferenceChangeListener().onPreferenceChange(counter, false)) {
            // The checkbox changes only when the listener accepts the new value, as a real click
            // does.
            counter.setChecked(false);
        }
        // Switching the counter off sends a count of 0 at once.
        assertEquals(0, badge());
        runNotificationTask(countPush(5));
        // A later push of 5 still leaves the badge at 0, so the setting also holds back new
        // counts.
        assertEquals(0, badge());
    }

    /** A "login needed" notification is shown. */
    private final Callable<Boolean> mLoginNeeded = () -> {
        // Passed to await by both HTTP login tests; true once any posted notification has the
        // login-needed text.
        for (Notification notification : notifications()) {
            if (mApp.getString(R.string.notification_error_need_login).contentEquals(shadowOf(notification).getContentText())) {
                return true;
            }
        }
        return false;
    };

    @Test
    public void voiceReplyWithAPasswordTheServerRefusesEndsInLoginNeeded() throws Exception {
        MailApiServer server = new MailApiServer();
        try {
            useApiServer(mApp, server);
            // the password was changed elsewhere: the app holds no session and an old password
            CommonDataManager.from(mApp).setAccount(signIn("old password", MailboxProfile.TransportType.HTTP));
            // Built like a notification's reply action: the account and the id of the message
            // being answered.
            Intent reply = new Intent("ru.pelraro.mailapp.service.REPLY_MAIL").setClass(mApp, MailServiceImpl.class)
                    .putExtra("account", LOGIN).putExtra("mails", new String[]{"1"});
            Bundle voice = new Bundle();
            voice.putCharSequence("extra_voice_reply", "On my way");
            // Stores the voice text as a RemoteInput result under extra_voice_reply, as the system
            // does for an inline reply.
            RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("extra_voice_reply").build()}, reply, voice);
            // With only an old password and no session, the reply has to log in again, and the
            // server refuses.
            Robolectric.buildService(MailServiceImpl.class, reply).create().startCommand(0, 1);

            await("no login needed notification", WAIT, mLoginNeeded);
        } finally {
            server.stop();
        }
    }

    @Test
    public void pollWithAPasswordTheServerRefusesMarksTheHttpAccountSoActionsAskToLogIn() throws Exception {
        MailApiServer server = new MailApiServer();
        try {
            useApiServer(mApp, server);
            // the password was changed elsewhere: the app holds no session and an old password
            signIn("old password", MailboxProfile.TransportType.HTTP);
            // Runs the local pushes job once; its login with the old password is refused.
            poll();
            // The refused poll must leave the same unauthorized marker that the IMAP test waits
            // for.
            assertEquals("value_unauthorized",
                    AccountManager.get(mApp).getUserData(new Account(LOGIN, "tormail.pelraro.ru"), "key_unauthorized"));

            // a notification's "mark read" now asks to log in, as on IMAP
            Intent read = new Intent("ru.pelraro.mailapp.service.MARK_READ_MAIL").setClass(mApp, MailServiceImpl.class)
                    .putExtra("account", LOGIN).putExtra("mails", new String[]{"1"});
            // Sending the intent straight to MailServiceImpl acts like a tap; with the account
            // marked, this should bring up the login-needed notification.
            Robolectric.buildService(MailServiceImpl.class, read).create().startCommand(0, 1);
            await("no login needed notification", WAIT, mLoginNeeded);
        } finally {
            server.stop();
        }
    }
}

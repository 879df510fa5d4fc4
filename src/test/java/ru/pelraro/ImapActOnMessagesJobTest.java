/*
 * Runs the app's IMAP account against a local GreenMail server and checks where acted-on messages
 * end up on that server. Each test puts messages on the server through JavaMail and opens the main
 * screen under Robolectric. It then acts on a message as the UI would, runs the sync jobs the app
 * started, and reads the server's folders back. setUp starts GreenMail with the extra folders the
 * tests read and waits for the account's first sync before any test delivers. tearDown stops
 * GreenMail, so the next test can start its own on the same fixed ports. All helpers poll through
 * JobTestSupport's await, which idles the main looper before each check, so UI work posted by one
 * step has run when the next condition is read.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.deleteInTheReader;
import static ru.pelraro.JobTestSupport.draw;
import static ru.pelraro.JobTestSupport.find;
import static ru.pelraro.JobTestSupport.firstSentDate;
import static ru.pelraro.JobTestSupport.findText;
import static ru.pelraro.JobTestSupport.findView;
import static ru.pelraro.JobTestSupport.idOf;
import static ru.pelraro.JobTestSupport.imap;
import static ru.pelraro.JobTestSupport.row;
import static ru.pelraro.JobTestSupport.runStartedJob;
import static ru.pelraro.JobTestSupport.runStartedJobs;
import static ru.pelraro.JobTestSupport.startGreenMail;
import static ru.pelraro.JobTestSupport.subjects;
import static ru.pelraro.JobTestSupport.swipeToQuickActions;
import static ru.pelraro.JobTestSupport.tapFolder;
import static ru.pelraro.JobTestSupport.useImapAccount;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.mailapp.service.MailServiceImpl;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.sync.DirectIntentReceiver;
import ru.pelraro.sync.OfflineSyncTaskService;
import ru.pelraro.sync.PollLocalPushesService;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.push.ShowNotificationTask;

import tormail.mail.ru.R;

import unnamed.ConfigurationManager;
import unnamed.EditModeTutorialFragment;
import unnamed.LocalPushesCommand;
import unnamed.MailsFragment;

/**
 * Acting on messages for an IMAP account against GreenMail on the ports that assets/providers.json gives
 * example.test: the list's quick actions delete (to Trash), mark as spam and move to a folder, the
 * undo of a delete (also one made from the reader's menu), and the new-mail notification's delete
 * action, each checked on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ImapActOnMessagesJobTest {

    /**
     * The same login is the GreenMail user, the app's account and the recipient of every delivered
     * message.
     */
    private static final String LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";

    /**
     * A new server per test: created in setUp, stopped in tearDown.
     */
    private GreenMail mGreenMail;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // These are the folders the tests read back: Trash for delete, Spam for spam, Work for the
        // move, beside the inbox GreenMail gives the user.
        mGreenMail = startGreenMail(LOGIN, PASSWORD, "Drafts", "Sent", "Spam", "Trash", "Work");
        mApp = RuntimeEnvironment.getApplication();
        // Returns only after the account's first sync has cached the inbox folder and the request
        // arbitor is idle, so each test starts from a synced, quiet account.
        useImapAccount(mApp, LOGIN, PASSWORD);
    }

    @After
    public void tearDown() {
        mGreenMail.stop();
    }

    /**
     * Appends the messages straight into the server's INBOX over IMAP, one minute apart and in
     * argument order, so the last subject is the newest. Example for three subjects away from
     * noon: firstSentDate(3) is now minus 120000, and the loop gives now-120000, now-60000 and
     * now.
     */
    private void deliver(String... subjects) throws Exception {
        Store store = imap(LOGIN, PASSWORD);
        // Starting one step early lets the pre-increment inside the loop put the first message
        // exactly on firstSentDate.
        long time = firstSentDate(subjects.length) - 60000L;
        for (String subject : subjects) {
            // A bare Session is enough because the message is only built here; the connected Store
            // does the append.
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setFrom(new InternetAddress("alice@example.test"));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(LOGIN));
            message.setSubject(subject);
            message.setText("Body of " + subject);
            message.setSentDate(new java.util.Date(time += 60000L));
            store.getFolder("INBOX").appendMessages(new Message[]{message});
        }
        store.close();
    }

    /** The subjects in this folder of the server, sorted. */
    private List<String> onServer(String folder) throws Exception {
        // Opens a connection of its own on every call, so each poll sees the server as it is now;
        // read-only so the check does not change the folder.
        Store store = imap(LOGIN, PASSWORD);
        Folder box = store.getFolder(folder);
        box.open(Folder.READ_ONLY);
        List<String> subjects = new ArrayList<>();
        // When the read fails partway, the "?" entry makes the result differ from every expected
        // list, so the caller's await polls again rather than failing at once.
        try {
            for (Message message : box.getMessages()) {
                subjects.add(message.getSubject());
            }
        } catch (javax.mail.MessagingException expunged) {
            // the app is moving a message out right now: read again
            subjects.add("?");
        }
        store.close();
        // Sorted so the result compares equal to the sorted expected lists whatever order the
        // server returns.
        Collections.sort(subjects);
        return subjects;
    }

    /**
     * These waits get 30 s instead of the shared default, since several of their conditions talk
     * to the server on every poll.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        JobTestSupport.await(30000, condition);
    }

    /**
     * Waits until the list fragment has a view and holds exactly these subjects, in any order, and
     * returns that fragment; the activity must already be set up.
     */
    private MailsFragment openInbox(SlideStackActivity main, final String... subjects) throws Exception {
        final MailsFragment list = find(main, MailsFragment.class);
        // Copied before sorting, because sorting the Arrays.asList view would reorder the caller's
        // varargs array itself.
        final List<String> expected = new ArrayList<>(Arrays.asList(subjects));
        Collections.sort(expected);
        await(() -> list.getView() != null && subjects(list).equals(expected));
        return list;
    }

    /** Waits (running the started sync jobs) until the server's inbox and this folder hold these subjects. */
    private void awaitServer(final List<String> inbox, final String folder, final List<String> inFolder) throws Exception {
        // Each poll first runs any offline sync job the app queued, since nothing else drives the
        // job runner here, and then compares both server folders.
        await(() -> {
            runStartedJobs(mApp);
            return onServer("INBOX").equals(inbox) && onServer(folder).equals(inFolder);
        });
        // a sync still running would take in the next action's sync request (the arbitor shares
        // one run among equal commands) after it has read the changes to send
        await(() -> RequestArbitor.from(mApp).hasNoActiveRequests());
    }

    /** Picks the folder with this name in the folder selection dialog the move action opened. */
    private static void chooseFolder(FragmentActivity activity, final String name) throws Exception {
        // A one-element array lets the lambda hand the found dialog fragment out of the wait.
        final DialogFragment[] selection = new DialogFragment[1];
        await(() -> {
            // Keeps the last fragment tagged as the folder selection dialog; the wait also needs
            // its dialog and a non-empty folder list, because the list can be empty at first.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && "FOLDER_SELECTION_DIALOG".equals(fragment.getTag())) {
                    selection[0] = (DialogFragment) fragment;
                }
            }
            return selection[0] != null && selection[0].getDialog() != null
                    && findView(selection[0].getDialog().getWindow().getDecorView(), ListView.class).getCount() > 0;
        });
        Dialog dialog = selection[0].getDialog();
        ListView folders = findView(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < folders.getCount(); i++) {
            Object item = folders.getItemAtPosition(i);
            // Only MailBoxFolder rows are compared by name; rows of any other type are skipped.
            if (item instanceof MailBoxFolder && name.equals(((MailBoxFolder) item).getName())) {
                // The click needs a row view, so a fresh one is taken from the adapter for this
                // position together with the row's id.
                folders.performItemClick(folders.getAdapter().getView(i, null, folders), i, folders.getItemIdAtPosition(i));
                // Runs the main looper so the chosen folder is acted on before the caller starts
                // waiting on the server.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no listed folder has this name.
        throw new AssertionError("no folder " + name);
    }

    // From the list's quick actions: delete moves to the server's Trash, spam to its Spam folder,
    // move to the chosen folder; each message leaves the list and the server's inbox
    @Test
    public void quickActionsMoveTheMessageOnTheServer() throws Exception {
        // Three messages are acted on in turn; "keep me" is never touched and must be all that is
        // left in the inbox at the end.
        deliver("bin me", "junk me", "file me", "keep me");
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsFragment list = openInbox(main, "bin me", "junk me", "file me", "keep me");

        // Calls the delete listener for the item's id directly, with a null view, in place of a
        // tap on the row's quick action.
        list.getClickFactory().createDeleteListener(idOf(list, "bin me")).onClick(null);
        // The list drops the row before the server hears of it; awaitServer then checks the move
        // to Trash.
        await(() -> subjects(list).equals(Arrays.asList("file me", "junk me", "keep me")));
        // Besides the two folders, awaitServer waits for the arbitor to go idle, so the spam
        // action below gets a sync of its own.
        awaitServer(Arrays.asList("file me", "junk me", "keep me"), "Trash", Collections.singletonList("bin me"));

        // Spam runs only after the delete has fully reached the server.
        list.getClickFactory().createSpamListener(idOf(list, "junk me")).onClick(null);
        awaitServer(Arrays.asList("file me", "keep me"), "Spam", Collections.singletonList("junk me"));

        list.getClickFactory().createMoveListener(idOf(list, "file me")).onClick(null);
        // The move listener only opens the folder selection dialog; the chosen folder decides
        // where the message goes.
        chooseFolder(main, "Work");
        awaitServer(Collections.singletonList("keep me"), "Work", Collections.singletonList("file me"));
        await(() -> subjects(list).equals(Collections.singletonList("keep me")));
    }

    // Undo: the snackbar's undo brings a deleted message back to the list, and nothing reaches the server
    @Test
    public void undoKeepsADeletedMessageInTheInbox() throws Exception {
        // Two messages, so the list still has a row after the delete and the snackbar's undo is
        // the only change left to watch.
        deliver("oops", "other");
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsFragment list = openInbox(main, "oops", "other");

        list.getClickFactory().createDeleteListener(idOf(list, "oops")).onClick(null);
        // The undo button is searched by its text in the whole window, since the snackbar is not a
        // view of the list fragment.
        final View root = main.getWindow().getDecorView();
        // Waiting for the row to go as well makes sure the undo found belongs to this delete.
        await(() -> findText(root, main.getString(R.string.undo_button)) != null
                && subjects(list).equals(Collections.singletonList("other")));
        // Taps undo before any sync job has been run, so the delete has not reached the server
        // yet.
        findText(root, main.getString(R.string.undo_button)).performClick();
        await(() -> subjects(list).equals(Arrays.asList("oops", "other")));
        // the offline sync the delete asked for finds nothing left to send
        runStartedJob(mApp, OfflineSyncTaskService.class);
        // After the job has run, an unchanged inbox and an empty Trash show the delete never
        // reached the server.
        assertEquals(Arrays.asList("oops", "other"), onServer("INBOX"));
        assertEquals(Collections.emptyList(), onServer("Trash"));
    }

    // From the reader's menu: delete leaves the reader, and the list offers the undo, which
    // brings the message back before anything reaches the server
    @Test
    public void deleteFromTheReaderLeavesItAndTheListOffersTheUndo() throws Exception {
        deliver("read me", "other");
        final SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsFragment list = openInbox(main, "read me", "other");
        // Opens the reader for the row, deletes from its menu and hands its result back to the
        // main screen, where the list reacts as to a delete of its own.
        deleteInTheReader(main, list, "read me");
        final View root = main.getWindow().getDecorView();
        await(() -> findText(root, main.getString(R.string.undo_button)) != null
                && subjects(list).equals(Collections.singletonList("other")));
        findText(root, main.getString(R.string.undo_button)).performClick();
        // The expected list is in sorted order: "other" comes before "read me".
        await(() -> subjects(list).equals(Arrays.asList("other", "read me")));
        runStartedJob(mApp, OfflineSyncTaskService.class);
        assertEquals(Arrays.asList("other", "read me"), onServer("INBOX"));
        assertEquals(Collections.emptyList(), onServer("Trash"));
    }

    // In the Spam folder (tapped in the folder slide): a row's "not spam" quick action moves the
    // message back to the server's inbox
    @Test
    public void notSpamQuickActionMovesTheMessageToTheInbox() throws Exception {
        // The message goes straight into Spam, without deliver, so no recipient or sent date is
        // set on it.
        Store store = imap(LOGIN, PASSWORD);
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("alice@example.test"));
        message.setSubject("good one");
        message.setText("x");
        store.getFolder("Spam").appendMessages(new Message[]{message});
        store.close();
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        // Opens Spam through the folder slide, as a user would, and runs the slide animations.
        tapFolder(main, "Spam");
        final MailsFragment list = find(main, MailsFragment.class);
        // Also waits for an idle arbitor, so the move's sync request does not join a run still
        // loading the folder.
        await(() -> row(list, "good one") != null && RequestArbitor.from(mApp).hasNoActiveRequests());
        // delete, not spam, move, flag, read
        swipeToQuickActions(row(list, "good one").itemView).getChildAt(1).performClick();
        // The message is back in the server's inbox as the only one there, and Spam is empty.
        awaitServer(Collections.singletonList("good one"), "Spam", Collections.<String>emptyList());
        // The row also leaves the Spam list once the move is done.
        await(() -> row(list, "good one") == null);
    }

    // Bulk edit mode's tutorial: the first time the list is drawn with its avatars, an overlay
    // over the screen points at them; a touch takes it away, and it does not come back
    @Test
    public void editModeTutorialShowsOnceOverTheList() throws Exception {
        // Three messages give the list rows, and with them the avatars, for the tutorial to point
        // at.
        deliver("one", "two", "three");
        final SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        openInbox(main, "one", "two", "three");
        // The tutorial is offered once the list has been drawn, so the screen is drawn by hand
        // here.
        draw(main);
        await(() -> find(main, EditModeTutorialFragment.class) != null
                && find(main, EditModeTutorialFragment.class).getView() != null
                && find(main, EditModeTutorialFragment.class).getView().isShown());

        // A single touch down at (10, 10) anywhere on the screen is enough to dismiss the overlay.
        long now = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        await(() -> find(main, EditModeTutorialFragment.class) == null);
        // Draws again and runs the looper, so a second offer of the tutorial would have been
        // posted and run before the check.
        draw(main);
        ShadowLooper.idleMainLooper();
        assertNull(find(main, EditModeTutorialFragment.class));
    }

    // The new-mail notification's delete action moves the message to the server's Trash
    @Test
    public void notificationDeleteMovesTheMessageToTrash() throws Exception {
        // Sent through GreenMail's SMTP this time, so the server counts it as incoming; waits up
        // to 5 s for it to arrive.
        GreenMailUtil.sendTextEmail(LOGIN, "friend@example.test", "Lunch today", "At noon?", mGreenMail.getSmtp().getServerSetup());
        assertTrue(mGreenMail.waitForIncomingEmail(5000, 1));
        // The local-pushes command is built with the current configuration; the loop below finds
        // the alarm it scheduled by the alarm's service tag.
        new LocalPushesCommand(mApp, Locator.from(mApp).locate(ConfigurationManager.class).getConfiguration()).execute();
        Intent alarm = null;
        // Keeps the last scheduled alarm whose tag matches; when none matches, alarm stays null
        // and the later steps fail.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if ("tormail.mail.ru.local_pushes".equals(intent.getStringExtra("extra_service_tag"))) {
                alarm = intent;
            }
        }
        // the alarm goes off: the direct driver binds to the polling service and waits for its job
        PollLocalPushesService poller = Robolectric.setupService(PollLocalPushesService.class);
        // Binding to the poller's component now returns this poller's binder, so the direct
        // driver's bind reaches it.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, PollLocalPushesService.class), poller.onBind(alarm));
        // The count of unbound connections taken before the start; one more means the driver has
        // unbound, that is, the poll has finished.
        final int unbound = shadowOf(mApp).getUnboundServiceConnections().size();
        Robolectric.buildService(DirectIntentReceiver.class, alarm).create().get().onStartCommand(alarm, 0, 1);
        await(() -> shadowOf(mApp).getUnboundServiceConnections().size() > unbound);
        Intent intent;
        // Drains every started service; only intents with the show-notifications action are
        // handled, and the rest are dropped.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (ShowNotificationTask.ACTION_SHOW_NOTIFICATIONS.equals(intent.getAction())) {
                // as the task's worker thread does with each intent
                java.lang.reflect.Method handle = ShowNotificationTask.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(ShowNotificationTask.class, intent).create().get(), intent);
            }
        }
        // Runs the main looper so the posted notification is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification; one new message is expected to give exactly one.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);

        Intent delete = null;
        for (Notification.Action action : shown.actions) {
            // The delete action is picked by its title, compared with the app's delete string.
            if (mApp.getString(R.string.delete).contentEquals(action.title)) {
                delete = shadowOf(action.actionIntent).getSavedIntent();
            }
        }
        // The action's intent is delivered straight to MailServiceImpl, which is built and started
        // with it.
        Robolectric.buildService(MailServiceImpl.class, delete).create().get().onStartCommand(delete, 0, 1);
        // The delete then reaches the server through the offline sync job it started.
        runStartedJob(mApp, OfflineSyncTaskService.class);
        await(() -> onServer("Trash").equals(Collections.singletonList("Lunch today")) && onServer("INBOX").isEmpty());
    }
}

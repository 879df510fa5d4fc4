/*
 * Runs whole mailbox jobs through the app's real screens under Robolectric. An IMAP account is
 * served by GreenMail and an HTTP account by MailApiServer; each test sets one up before it opens
 * the main screen. setUp only takes the application and its CommonDataManager. The account helpers
 * register the server and make its user the current account, then the tests build activities, tap
 * rows, and poll with await until the list, the reader or the server shows the result. Jobs the
 * app starts run only when runStartedJobs is called inside those polls. tearDown waits for
 * RequestArbitor to have no active requests before stopping whichever server was started, so no
 * sync outlives its server.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.WAIT;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.deleteInTheReader;
import static ru.pelraro.JobTestSupport.find;
import static ru.pelraro.JobTestSupport.firstSentDate;
import static ru.pelraro.JobTestSupport.folderPosition;
import static ru.pelraro.JobTestSupport.findView;
import static ru.pelraro.JobTestSupport.idOf;
import static ru.pelraro.JobTestSupport.imap;
import static ru.pelraro.JobTestSupport.openAccountList;
import static ru.pelraro.JobTestSupport.row;
import static ru.pelraro.JobTestSupport.runLooperFor;
import static ru.pelraro.JobTestSupport.runStartedJobs;
import static ru.pelraro.JobTestSupport.slideAside;
import static ru.pelraro.JobTestSupport.startGreenMail;
import static ru.pelraro.JobTestSupport.subjects;
import static ru.pelraro.JobTestSupport.swipeToQuickActions;
import static ru.pelraro.JobTestSupport.tapFolder;
import static ru.pelraro.JobTestSupport.useAccount;
import static ru.pelraro.JobTestSupport.useApiServer;
import static ru.pelraro.JobTestSupport.useImapAccount;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.icegreen.greenmail.util.GreenMail;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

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
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.fragments.view.ThreadHeaderPopupWindow;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.ThreadMessagesActivity;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.view.slide.SlideStackView;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.MailsFragment;

/**
 * The mailbox jobs from their starts, for an IMAP account against GreenMail on the ports that
 * assets/providers.json gives example.test, and for an HTTP account against the mail API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxJobsTest {

    /**
     * The GreenMail user that imapAccount creates and deliver writes to.
     */
    private static final String LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";
    /**
     * This must match the user seeded into MailApiServer, here and in otherDevice's login form,
     * which sends it URL-encoded.
     */
    private static final String HTTP_LOGIN = "user@example.test";

    /**
     * At most one of these two servers is set per test; tearDown stops only the ones that are
     * non-null.
     */
    private GreenMail mGreenMail;
    private MailApiServer mServer;
    private ActivityController<SlideStackActivity> mMainScreen;
    private Application mContext;
    /**
     * This is the app's shared data manager; the last test drives its folder changes directly.
     */
    private CommonDataManager mDataManager;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDataManager = CommonDataManager.from(mContext);
    }

    /** GreenMail on the ports providers.json gives example.test, and its user as the current account. */
    private void imapAccount() throws Exception {
        // The extra folders give the folder tests their "Spam", "Trash" and "Work" names next to
        // the INBOX.
        mGreenMail = startGreenMail(LOGIN, PASSWORD, "Drafts", "Sent", "Spam", "Trash", "Work");
        // the new account's first sync (started by setAccount) must end before the test delivers,
        // or the list's load joins that earlier, still running sync and misses the new messages
        useImapAccount(WAIT, mContext, LOGIN, PASSWORD);
    }

    /** The mail API stand-in with its seeded user as the current account. */
    private void httpAccount() throws Exception {
        httpAccount(new MailApiServer());
    }

    /** This mail API stand-in with its user user@example.test (password secret1) as the current account. */
    private void httpAccount(MailApiServer server) throws Exception {
        mServer = server;
        useApiServer(mContext, mServer);
        // The profile is stored with a "type" value of DEFAULT's name, so the account is signed in
        // as a plain login.
        useAccount(WAIT, mContext, new MailboxProfile(HTTP_LOGIN, "secret1"), "type", Authenticator.Type.DEFAULT.toString());
    }

    @After
    public void tearDown() throws Exception {
        // the app's syncs end against this test's servers, not against the next test's
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
        if (mGreenMail != null) {
            mGreenMail.stop();
        }
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** Puts messages with these subjects into the inbox, the first one oldest. */
    private void deliver(String... subjects) throws Exception {
        Store store = imap(LOGIN, PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        // The start is set 60 s early because the loop adds 60 s before each use. For three
        // subjects with firstSentDate(3) = t, the dates are t, t+60 s and t+120 s, so the last
        // subject is the newest.
        long time = firstSentDate(subjects.length) - 60000L;
        for (String subject : subjects) {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setFrom(new InternetAddress("alice@example.test"));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(LOGIN));
            message.setSubject(subject);
            message.setText("Body of " + subject);
            message.setSentDate(new java.util.Date(time += 60000L));
            inbox.appendMessages(new Message[]{message});
        }
        store.close();
    }

    private static List<String> folderNames(FoldersFragment fragment) {
        List<String> names = new ArrayList<>();
        // A null fragment or presenter gives an empty list, so await can poll before the slide is
        // built.
        if (fragment != null && fragment.folderPresenter != null) {
            for (int i = 0; i < fragment.folderPresenter.getCount(); i++) {
                // The presenter may hold items that are not folders; only MailBoxFolder names are
                // collected.
                Object item = fragment.folderPresenter.getItem(i);
                if (item instanceof MailBoxFolder) {
                    names.add(((MailBoxFolder) item).getName());
                }
            }
        }
        return names;
    }

    private SlideStackActivity openMainScreen() {
        // setup() takes the activity through create, start and resume, so its fragments exist when
        // the test looks them up.
        mMainScreen = Robolectric.buildActivity(SlideStackActivity.class).setup();
        return mMainScreen.get();
    }

    @Test
    public void folderListShowsTheServersFolders() throws Exception {
        imapAccount();
        final SlideStackActivity activity = openMainScreen();
        await(() -> {
            List<String> names = folderNames(find(activity, FoldersFragment.class));
            // Polls until at least five folders are listed and "Spam" is among them.
            return names.size() >= 5 && names.contains("Spam");
        });
    }

    @Test
    public void messageListShowsTheInboxAndLoadsMore() throws Exception {
        imapAccount();
        // With 62 messages, the first page of 60 holds the newest, m3 to m62, so m1 and m2 are
        // left for "load more".
        String[] subjects = new String[62];
        for (int i = 0; i < subjects.length; i++) {
            subjects[i] = "m" + (i + 1);
        }
        deliver(subjects);
        final MailsFragment fragment = find(openMainScreen(), MailsFragment.class);
        await(() -> subjects(fragment).contains("m62"));
        assertEquals(60, subjects(fragment).size());
        assertFalse(subjects(fragment).contains("m1"));

        // as the list's load-more decoration does at the end of the list
        fragment.getMessagesController().getEndlessAdapter().getDataSource()
                .loadMoreHeaders(fragment.getAdapter().getItemCount());
        await(() -> subjects(fragment).contains("m1") && RequestArbitor.from(mContext).hasNoActiveRequests());
        assertEquals(62, subjects(fragment).size());

        // Messages deleted on the server (by another client) leave the list at a later "load
        // more" that reaches the folder's end; one that finds nothing past the end keeps the list as it is
        Store store = imap(LOGIN, PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        // The folder must be opened READ_WRITE to set DELETED. close(true) then expunges those six
        // messages, leaving m7 to m62 (56) on the server.
        inbox.open(Folder.READ_WRITE);
        for (Message message : inbox.getMessages()) {
            if (Arrays.asList("m1", "m2", "m3", "m4", "m5", "m6").contains(message.getSubject())) {
                message.setFlag(Flags.Flag.DELETED, true);
            }
        }
        inbox.close(true);
        store.close();

        // the server's folder is shorter now: this page is empty
        fragment.getMessagesController().getEndlessAdapter().getDataSource()
                .loadMoreHeaders(fragment.getAdapter().getItemCount());
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
        // The empty page leaves all 62 rows in place.
        assertEquals(62, subjects(fragment).size());
        // this one brings the folder's last message, m7, and the rows below it go
        fragment.getMessagesController().getEndlessAdapter().getDataSource()
                .loadMoreHeaders(fragment.getAdapter().getItemCount());
        await(() -> !subjects(fragment).contains("m1") && RequestArbitor.from(mContext).hasNoActiveRequests());
        // 56 rows remain, which is 62 minus the six deleted on the server.
        assertEquals(56, subjects(fragment).size());
        assertTrue(subjects(fragment).contains("m7"));
    }

    /** The stand-in with 65 messages m1 (oldest) to m65 in the inbox of its user, each its own thread. */
    private static MailApiServer serverWith65Messages(boolean threads) throws Exception {
        // Every message is in folder 0, with dates 60 s apart from 1700000000, so m65 is the
        // newest. A first page of 60 leaves m1 to m5.
        StringBuilder messages = new StringBuilder();
        for (int i = 1; i <= 65; i++) {
            messages.append(i > 1 ? ", " : "").append("{\"folder\": 0, \"from\": \"friend@example.test\", \"to\": \"")
                    .append(HTTP_LOGIN).append("\", \"subject\": \"m").append(i).append("\", \"text\": \"x\", \"date\": ")
                    .append(1700000000 + i * 60).append("}");
        }
        // The folder ids here are the ones later tests rely on: 0 for the inbox, 500002 for Trash
        // and 950 for Spam.
        String seed = "{\"accounts\": [{\"login\": \"" + HTTP_LOGIN + "\", \"password\": \"secret1\", \"threads\": " + threads
                + ", \"folders\": [{\"id\": 0, \"name\": \"Inbox\", \"system\": true},"
                + " {\"id\": 500000, \"name\": \"Sent\", \"system\": true}, {\"id\": 500001, \"name\": \"Drafts\", \"system\": true},"
                + " {\"id\": 500002, \"name\": \"Trash\", \"system\": true}, {\"id\": 950, \"name\": \"Spam\", \"system\": true}],"
                + " \"messages\": [" + messages + "]}]}";
        return new MailApiServer(new ByteArrayInputStream(seed.getBytes("UTF-8")));
    }

    /** Scrolls the list to its last row and draws it, as the screen does when a finger has moved it there. */
    private static void scrollToTheEnd(MailsFragment fragment) {
        RecyclerView list = fragment.getRecyclerView();
        // The scroll only moves the list. Drawing it into a bitmap of its own size is what runs
        // the drawing pass that a real frame would. Bitmap.createBitmap throws on a zero width or
        // height, so the list must already be laid out.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        runLooperFor(100);
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The HTTP list of 65 messages shows the first 60, and the rest once scrolled to its end. */
    private void httpListLoadsMore(boolean threads) throws Exception {
        // The threads preference is committed before the account exists, so the first load already
        // asks for threads or messages.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(ThreadPreferenceActivity.getEnabledPrefKey(new MailboxProfile(HTTP_LOGIN)), threads).commit();
        httpAccount(serverWith65Messages(threads));
        final MailsFragment fragment = find(openMainScreen(), MailsFragment.class);
        // Waits for the first load's requests to end as well, so the scroll starts from a finished
        // first page.
        await(() -> subjects(fragment).contains("m65") && RequestArbitor.from(mContext).hasNoActiveRequests());
        assertEquals(60, subjects(fragment).size());
        assertFalse(subjects(fragment).contains("m1"));

        scrollToTheEnd(fragment);
        await(() -> subjects(fragment).contains("m1"));
        assertEquals(65, subjects(fragment).size());
    }

    // "Load more" at the end of an HTTP account's list brings the next page, as messages
    @Test
    public void httpMessageListLoadsMore() throws Exception {
        httpListLoadsMore(false);
    }

    // "Load more" at the end of an HTTP account's list brings the next page, as threads
    @Test
    public void httpThreadListLoadsMore() throws Exception {
        httpListLoadsMore(true);
    }

    private MailsFragment openInbox(String... subjects) throws Exception {
        imapAccount();
        deliver(subjects);
        final MailsFragment fragment = find(openMainScreen(), MailsFragment.class);
        // The last subject delivered is the newest, so its row appearing means the whole delivery
        // is listed.
        final String last = subjects[subjects.length - 1];
        await(() -> subjects(fragment).contains(last));
        return fragment;
    }

    /**
     * Returns null when no message in the folder has that subject.
     */
    private Message serverMessage(String folder, String subject) throws Exception {
        Store store = imap(LOGIN, PASSWORD);
        Folder box = store.getFolder(folder);
        box.open(Folder.READ_ONLY);
        for (Message message : box.getMessages()) {
            if (subject.equals(message.getSubject())) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void readsAMessageFromTheList() throws Exception {
        final MailsFragment fragment = openInbox("hello");
        await(() -> row(fragment, "hello") != null);
        BaseMailMessagesAdapter.ItemViewHolder<?, ?> row = row(fragment, "hello");
        // The row handles the click as a tap would; the activity it starts is only recorded by
        // Robolectric and is read next.
        row.onClick(row.itemView);
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(mContext.getString(R.string.action_read_ordinal_message), intent.getAction());

        // The row is still unread before the reader has opened it.
        assertTrue(row.getItem().isUnread());

        assertTrue(openReader(intent).getBodyHtml().contains("Body of hello"));
        // the message shown is marked read, on the server and in the list
        await(() -> {
            // Jobs started by the app run only when the test runs them, so each poll runs them
            // before asking the server.
            runStartedJobs(mContext);
            return serverMessage("INBOX", "hello").isSet(Flags.Flag.SEEN);
        });
        await(() -> !row(fragment, "hello").getItem().isUnread());
    }

    // a plain text body reads as the text it is: its markup characters are not taken as HTML
    @Test
    public void plainTextBodyShowsItsMarkupCharactersAsText() throws Exception {
        final MailsFragment fragment = openInbox("Use <b> for bold");
        await(() -> row(fragment, "Use <b> for bold") != null);
        BaseMailMessagesAdapter.ItemViewHolder<?, ?> row = row(fragment, "Use <b> for bold");
        row.onClick(row.itemView);
        String body = openReader(shadowOf(fragment.getActivity()).getNextStartedActivity()).getBodyHtml();
        assertTrue(body, body.contains("Body of Use &lt;b&gt; for bold"));
    }

    @Test
    public void marksReadAndFlagsOnTheServer() throws Exception {
        MailsFragment fragment = openInbox("first", "second");
        final Comparable<?> first = idOf(fragment, "first");
        // UNREAD_UNSET clears the unread mark, which the server should show as SEEN.
        fragment.markItem(MarkOperation.UNREAD_UNSET, first);
        // the read mark's sync must end first: the arbitor shares one run among equal sync
        // commands, so the flag's sync asked for while it runs would be absorbed by it
        await(() -> {
            runStartedJobs(mContext);
            return serverMessage("INBOX", "first").isSet(Flags.Flag.SEEN)
                    && RequestArbitor.from(mContext).hasNoActiveRequests();
        });
        fragment.markItem(MarkOperation.FLAG_SET, first);
        await(() -> {
            runStartedJobs(mContext);
            Message message = serverMessage("INBOX", "first");
            return message.isSet(Flags.Flag.SEEN) && message.isSet(Flags.Flag.FLAGGED);
        });
        // Only the marked message changes; its neighbour stays unread.
        assertFalse(serverMessage("INBOX", "second").isSet(Flags.Flag.SEEN));
    }

    private int serverCount(String folder) throws Exception {
        Store store = imap(LOGIN, PASSWORD);
        int count = store.getFolder(folder).getMessageCount();
        store.close();
        return count;
    }

    /** Types the text (if the dialog asks for one) into the latest dialog and presses its positive button. */
    private static void answerLatestDialog(String text) throws Exception {
        // The main looper is idled first so the dialog asked for is actually shown and becomes the
        // latest one.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            findView(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        }
        // the app's own dialog and the platform ones all have getButton
        ((View) dialog.getClass().getMethod("getButton", int.class).invoke(dialog, Dialog.BUTTON_POSITIVE)).performClick();
        // Idling again lets the click's handlers and the work they post run.
        ShadowLooper.idleMainLooper();
    }

    // A folder made on the server later shows in the folder slide as the list is refreshed
    @Test
    public void folderMadeLaterOnTheServerIsListedAfterRefreshes() throws Exception {
        imapAccount();
        final SlideStackActivity activity = openMainScreen();
        // Waiting for "Work" makes sure the first folder load has ended before the new folder is
        // made on the server.
        await(() -> folderNames(find(activity, FoldersFragment.class)).contains("Work"));
        Store store = imap(LOGIN, PASSWORD);
        store.getFolder("Projects").create(Folder.HOLDS_MESSAGES);
        store.close();

        // the folder list is asked of the server every so many reads of it: pull again while it is missing
        final MailsFragment mails = find(activity, MailsFragment.class);
        await(() -> {
            // A new pull starts only once the last one's requests have ended.
            if (RequestArbitor.from(mContext).hasNoActiveRequests()) {
                pullToRefresh(mails);
            }
            return folderNames(find(activity, FoldersFragment.class)).contains("Projects");
        });
    }

    // A folder tapped in the folder slide brings the list to the front, showing its mail
    @Test
    public void folderTappedInTheSlideShowsItsMail() throws Exception {
        httpAccount();
        final SlideStackActivity activity = openMainScreen();
        await(() -> subjects(find(activity, MailsFragment.class)).contains("Weekly report"));
        SlideStackView stack = slideAside(activity);
        // Position 1 is the folder slide moved aside; position 0 is the list in front.
        assertEquals(1, stack.getCurrentPosition());
        tapFolder(activity, "Work");
        assertEquals(0, stack.getCurrentPosition());
        // The seeded "Work" folder holds the single message "Meeting".
        await(() -> subjects(find(activity, MailsFragment.class)).equals(Collections.singletonList("Meeting")));
    }

    /** Robolectric draws no frames, so the spinner's end never calls the screen's listener: call it as that end does. */
    private static void pullToRefresh(MailsAbstractFragment fragment) throws Exception {
        // The listener is a private field of SwipeRefreshLayout, read by reflection.
        // setRefreshing(true) comes first so the spinner is on, as a real pull leaves it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        fragment.getRefreshLayout().setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getRefreshLayout())).onRefresh();
    }

    // Emptying the trash from the folder list over IMAP
    @Test
    public void trashIsEmptiedFromTheFolderList() throws Exception {
        imapAccount();
        Store store = imap(LOGIN, PASSWORD);
        Folder trash = store.getFolder("Trash");
        // The message in Trash needs only a subject and a body; it is there so the clean has
        // something to remove.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setSubject("old");
        message.setText("x");
        trash.appendMessages(new Message[]{message});
        store.close();
        final SlideStackActivity activity = openMainScreen();
        await(() -> folderNames(find(activity, FoldersFragment.class)).contains("Trash"));
        FoldersFragment folders = find(activity, FoldersFragment.class);
        // The clean request is made straight on the fragment with the Trash folder found by name,
        // then the confirmation dialog is accepted without text.
        folders.onCleanRequested(folder(folders, "Trash"));
        answerLatestDialog(null);
        await(() -> serverCount("Trash") == 0);
    }

    // Over HTTP: the clean button of the Spam row in the folder slide, confirmed, empties the
    // server's Spam folder
    @Test
    public void spamIsEmptiedFromItsCleanButtonOverHttp() throws Exception {
        String seed = "{\"accounts\": [{\"login\": \"" + HTTP_LOGIN + "\", \"password\": \"secret1\", \"folders\": ["
                + "{\"id\": 0, \"name\": \"Inbox\", \"system\": true}, {\"id\": 950, \"name\": \"Spam\", \"system\": true}],"
                + " \"messages\": [{\"folder\": 950, \"from\": \"ads@example.test\", \"to\": \"" + HTTP_LOGIN
                + "\", \"subject\": \"Cheap offer\", \"text\": \"x\", \"date\": 1700000000}]}]}";
        httpAccount(new MailApiServer(new ByteArrayInputStream(seed.getBytes("UTF-8"))));
        final SlideStackActivity activity = openMainScreen();
        final ListView folders = (ListView) activity.findViewById(R.id.folder_list);
        // The Spam row's count must show its message before the clean button is used.
        await(() -> {
            int spam = folderPosition(activity, "Spam");
            return ((MailBoxFolder) folders.getItemAtPosition(spam)).getMessagesCount() > 0;
        });
        int spam = folderPosition(activity, "Spam");
        // The row view is built fresh from the adapter at the Spam position, and its clean button
        // is clicked.
        folders.getAdapter().getView(spam, null, folders).findViewById(R.id.button_clean).performClick();
        answerLatestDialog(null);
        // 950 is the Spam folder's id in the seed above.
        await(() -> mServer.getSubjects(HTTP_LOGIN, 950L).isEmpty());
    }

    private static MailBoxFolder folder(FoldersFragment fragment, String name) {
        for (int i = 0; i < fragment.folderPresenter.getCount(); i++) {
            Object item = fragment.folderPresenter.getItem(i);
            if (item instanceof MailBoxFolder && name.equals(((MailBoxFolder) item).getName())) {
                return (MailBoxFolder) item;
            }
        }
        // The test fails with the missing folder's name.
        throw new AssertionError("no folder " + name);
    }

    /** Opens the "Welcome" thread from its row of the list, as a tap does, and waits for its two messages. */
    private ThreadMessagesFragment openWelcomeThread() throws Exception {
        httpAccount();
        final MailsFragment fragment = find(openMainScreen(), MailsFragment.class);
        // The thread's row shows its newest message's subject, "Re: Welcome".
        await(() -> row(fragment, "Re: Welcome") != null);
        BaseMailMessagesAdapter.ItemViewHolder<?, ?> row = row(fragment, "Re: Welcome");
        row.onClick(row.itemView);
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        // A thread row starts the thread screen, not the reader that a plain message row starts.
        assertEquals(mContext.getString(R.string.action_view_thread), intent.getAction());
        // The thread screen is built from the very intent the list started.
        final ThreadMessagesActivity thread = Robolectric.buildActivity(ThreadMessagesActivity.class, intent).setup().get();
        // the screen's own sync must end first: the arbitor shares one run among equal sync
        // commands, so the sync of a change made now would be absorbed by it
        await(() -> subjects(find(thread, ThreadMessagesFragment.class)).size() == 2
                && RequestArbitor.from(mContext).hasNoActiveRequests());
        return find(thread, ThreadMessagesFragment.class);
    }

    // A thread row of the list opens the thread screen, which lists the thread's messages
    @Test
    public void threadRowOpensTheThreadWithItsMessages() throws Exception {
        assertTrue(subjects(openWelcomeThread()).containsAll(Arrays.asList("Welcome", "Re: Welcome")));
    }

    // Back in the thread screen's edit mode ends edit mode and keeps the screen; the next Back leaves it
    @Test
    public void backInTheThreadsEditModeEndsItBeforeLeaving() throws Exception {
        final ThreadMessagesFragment messages = openWelcomeThread();
        // A long click starts edit mode with "Welcome" selected; a click on the other row adds it,
        // so two are selected.
        row(messages, "Welcome").contentView.performLongClick();
        await(() -> messages.isEditMode());
        row(messages, "Re: Welcome").contentView.performClick();
        await(() -> messages.getAdapter().getSelectedCount() == 2);
        // The first Back only leaves edit mode; the second finishes the activity.
        messages.getActivity().onBackPressed();
        assertFalse(messages.isEditMode());
        assertFalse(messages.getActivity().isFinishing());
        messages.getActivity().onBackPressed();
        assertTrue(messages.getActivity().isFinishing());
    }

    // A message tapped in the thread screen opens in the reader; reading it marks it read
    // on the server
    @Test
    public void threadMessageOpensInTheReaderAndIsMarkedRead() throws Exception {
        final ThreadMessagesFragment messages = openWelcomeThread();
        // Before reading, the server counts one unread message in thread t1.
        assertEquals(1, serverThread("t1").getInt("unread"));
        await(() -> row(messages, "Welcome") != null);
        BaseMailMessagesAdapter.ItemViewHolder<?, ?> row = row(messages, "Welcome");
        row.onClick(row.itemView);
        Intent intent = shadowOf(messages.getActivity()).getNextStartedActivity();
        // A message opened from the thread screen uses the thread-message read action.
        assertEquals(mContext.getString(R.string.action_read_thread_message), intent.getAction());

        assertTrue(openReader(intent).getBodyHtml().contains("Hello and welcome"));
        await(() -> {
            runStartedJobs(mContext);
            return serverThread("t1").getInt("unread") == 0;
        });
    }

    /** The reader that the intent opens, once it shows its message. */
    private static MailViewFragment openReader(Intent intent) throws Exception {
        final ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        await(() -> {
            MailViewFragment view = find(reader, MailViewFragment.class);
            return view != null && view.getMessageContent() != null;
        });
        return find(reader, MailViewFragment.class);
    }

    /** A request to the stand-in as another device of the account makes it; returns the reply. */
    private String otherDevice(String path, String form) throws Exception {
        String url = "http://127.0.0.1:" + mServer.getPort() + "/api/v1/";
        // It signs in with the same login and password, then sends the reply's body.session as the
        // Mpop cookie on the real request.
        String session = new JSONObject(post(url + "auth/login", "Login=user%40example.test&Password=secret1", null))
                .getJSONObject("body").getString("session");
        return post(url + path, form, session);
    }

    private static String post(String url, String form, String session) throws Exception {
        // setDoOutput(true) makes HttpURLConnection send a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (session != null) {
            connection.setRequestProperty("Cookie", "Mpop=" + session);
        }
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter makes the whole reply one token; an empty reply would make
            // next() throw.
            return in.useDelimiter("\\A").next();
        }
    }

    // A reply sent into the thread elsewhere shows up in the open thread screen after a pull-to-refresh
    @Test
    public void pullToRefreshBringsTheThreadsNewMessage() throws Exception {
        final ThreadMessagesFragment messages = openWelcomeThread();
        Object welcome = null;
        // Keeps the id of the item whose subject is "Welcome"; it stays null if there is none.
        for (MailItem<?> item : messages.getAdapter().getItems()) {
            welcome = "Welcome".equals(item.getSubject()) ? item.getId() : welcome;
        }
        // The reply parameter links the new message to "Welcome", so the server adds it to the
        // same thread.
        otherDevice("messages/send", "to=friend%40example.test&subject=Re%3A+Welcome+again&body_text=More&reply=" + welcome);
        pullToRefresh(messages);
        await(() -> subjects(messages).contains("Re: Welcome again"));
        // There are three messages: the two seeded ones and the reply just sent.
        assertEquals(3, subjects(messages).size());
        // The spinner turns off once the refresh ends.
        await(() -> !messages.getRefreshLayout().isRefreshing());
    }

    // Deleting the thread from the popup of the thread screen's header moves it to the trash
    // on the server and leaves the screen
    @Test
    public void threadPopupDeletesTheThread() throws Exception {
        final ThreadMessagesFragment messages = openWelcomeThread();
        messages.getView().findViewById(R.id.thread_header_overflow).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The enum's ordinal is used as the row position, so the popup's rows must follow the
        // enum's order.
        int delete = ThreadHeaderPopupWindow.ThreadAction.DELETE_THREAD.ordinal();
        ((ListView) popup.getContentView().findViewById(R.id.popup_list)).performItemClick(null, delete, delete);
        await(() -> {
            runStartedJobs(mContext);
            // 500002 is the seeded Trash folder, and both of the thread's messages must arrive
            // there.
            return mServer.getSubjects(HTTP_LOGIN, 500002L).containsAll(Arrays.asList("Welcome", "Re: Welcome"));
        });
        assertFalse(mServer.getSubjects(HTTP_LOGIN, 0L).contains("Welcome"));
        // The screen may be destroyed already or just finishing; either counts as having left it.
        await(() -> messages.getActivity() == null || messages.getActivity().isFinishing());
    }

    // The thread's messages deleted one by one from the reader: the reader leaves each time
    // for the thread screen, which leaves too once the thread is empty, for the list with the undo
    @Test
    public void threadEmptiedFromTheReaderLeavesForTheList() throws Exception {
        final ThreadMessagesFragment messages = openWelcomeThread();
        final ThreadMessagesActivity thread = (ThreadMessagesActivity) messages.getActivity();
        for (final String subject : Arrays.asList("Welcome", "Re: Welcome")) {
            await(() -> row(messages, subject) != null);
            deleteInTheReader(thread, messages, subject);
        }
        // the thread's observer may close the screen first; the list opens once the reader's
        // result is handled (the readers' own intents, started before, name no component)
        await(() -> thread.isFinishing() && shadowOf(thread).peekNextStartedActivity().getComponent() != null);
        Intent list = shadowOf(thread).getNextStartedActivity();
        assertEquals(SlideStackActivity.class.getName(), list.getComponent().getClassName());
        // The list is started with the undo extra for the deletion.
        assertTrue(list.hasExtra("extra_undo"));
    }

    /** The thread's inbox representation on the stand-in (its unread and flagged counts), as another device reads it. */
    private JSONObject serverThread(String threadId) throws Exception {
        // Asks for the threads of folder 0; the first representation holds the thread's unread and
        // flagged counts.
        JSONArray threads = new JSONObject(otherDevice("threads", "folder=0")).getJSONObject("body").getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) {
            if (threadId.equals(threads.getJSONObject(i).getString("id"))) {
                return threads.getJSONObject(i).getJSONArray("representations").getJSONObject(0);
            }
        }
        throw new AssertionError("no thread " + threadId);
    }

    /** Swipes the row to the left and clicks the flag one of its quick actions (archive-or-delete, spam, move, flag, read). */
    private static void clickFlagAction(MailsFragment fragment, String subject) {
        // Child 3 is the flag, following the order in the javadoc. The 500 ms loop lets the
        // click's work run.
        swipeToQuickActions(row(fragment, subject).itemView).getChildAt(3).performClick();
        runLooperFor(500);
    }

    private static boolean flagShown(MailsFragment fragment, String subject) {
        return row(fragment, subject).itemView.findViewById(R.id.flag).getVisibility() == View.VISIBLE;
    }

    // The flag quick action of a thread row flags the thread on the server and the row shows
    // it; the row's action then unflags it
    @Test
    public void threadRowQuickActionFlagsAndUnflagsTheThread() throws Exception {
        httpAccount();
        final MailsFragment fragment = find(openMainScreen(), MailsFragment.class);
        // the first load has ended: a row it binds again while swiped has no actions laid out
        await(() -> row(fragment, "Re: Welcome") != null && RequestArbitor.from(mContext).hasNoActiveRequests());
        clickFlagAction(fragment, "Re: Welcome");
        await(() -> {
            runStartedJobs(mContext);
            // The idle check lets the flag's sync end before the unflag, so the unflag's own sync
            // is not merged into it.
            return flagShown(fragment, "Re: Welcome") && serverThread("t1").getInt("flagged") > 0
                    && RequestArbitor.from(mContext).hasNoActiveRequests();
        });
        clickFlagAction(fragment, "Re: Welcome");
        await(() -> {
            runStartedJobs(mContext);
            return !flagShown(fragment, "Re: Welcome") && serverThread("t1").getInt("flagged") == 0;
        });
    }

    // The unread mark of the thread screen's header marks the thread read, on the server too
    @Test
    public void threadHeaderMarksTheThreadRead() throws Exception {
        final ThreadMessagesFragment messages = openWelcomeThread();
        final CheckableImageView unread = (CheckableImageView) messages.getView().findViewById(R.id.thread_header_unread);
        // Checked means the thread is unread.
        assertTrue(unread.isChecked());
        unread.performClick();
        await(() -> {
            runStartedJobs(mContext);
            return !unread.isChecked() && serverThread("t1").getInt("unread") == 0;
        });
    }

    // The threads setting turned off elsewhere reaches the app with its next sync, which
    // saves it and shows the list as single messages
    @Test
    public void threadsSettingFromTheServerIsSavedOnSync() throws Exception {
        httpAccount();
        final MailsFragment fragment = find(openMainScreen(), MailsFragment.class);
        await(() -> row(fragment, "Re: Welcome") != null);
        // With threads on, the "Welcome" thread is one row beside "Weekly report".
        assertEquals(2, subjects(fragment).size());
        otherDevice("settings/threads/save", "threads=false");
        // The reload syncs with the server, which brings the changed setting.
        fragment.loadFolderData();
        await(() -> subjects(fragment).size() == 3);
        // The default is true, so reading false proves the synced setting was saved.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(ThreadPreferenceActivity.getEnabledPrefKey(new MailboxProfile(HTTP_LOGIN)), true));
    }

    // From the account slide of the main screen: a tap on the HTTP account (signed in earlier,
    // its folders known) while the IMAP one is shown switches the list to its whole inbox; the
    // first save of the account's threads setting must not drop the list's refresh
    @Test
    public void accountTappedInTheAccountListShowsItsWholeInbox() throws Exception {
        httpAccount();
        // Waiting for the inbox to be cached for the HTTP login makes it an account with known
        // folders before the IMAP account replaces it.
        await(() -> mDataManager.getCache().getFoldersCache().get(MailBoxFolder.FOLDER_ID_INBOX, HTTP_LOGIN) != null
                && RequestArbitor.from(mContext).hasNoActiveRequests());
        // The IMAP account now becomes the current one, so the main screen opens on its inbox.
        imapAccount();
        deliver("imap mail");
        SlideStackActivity main = openMainScreen();
        final MailsFragment list = find(main, MailsFragment.class);
        await(() -> subjects(list).equals(Collections.singletonList("imap mail")));

        ListView accounts = (ListView) openAccountList(main).getView().findViewById(R.id.account_list);
        int row = 0;
        while (!HTTP_LOGIN.equals(((MailboxProfile) accounts.getItemAtPosition(row)).getLogin())) {
            row++;
        }
        // The tap switches the account at once, as the next line checks without waiting.
        accounts.performItemClick(accounts.getChildAt(row), row, row);
        assertEquals(HTTP_LOGIN, mDataManager.getMailboxContext().getProfile().getLogin());
        // the seeded inbox: the "Welcome" thread and "Weekly report"
        await(() -> subjects(list).equals(Arrays.asList("Re: Welcome", "Weekly report")));
    }

    // the screens reload on a change of folder only: choosing the current folder again (or the
    // inbox fallback after a folder reload while the inbox is shown) must not restart them
    @Test
    public void screensFollowAChangeOfFolderOnly() {
        final List<Long> seen = new ArrayList<>();
        // Records the folder id of every context change the manager reports.
        mDataManager.addContextChangedListener(context -> seen.add(context.getFolderId()));
        // Setting the current folder again must not notify. Two calls with 950 give one
        // notification, so the list must be exactly [950].
        mDataManager.setFolderId(mDataManager.getCurrentFolderId());
        mDataManager.setFolderId(950L);
        mDataManager.setFolderId(950L);
        assertEquals(Collections.singletonList(950L), seen);
    }
}

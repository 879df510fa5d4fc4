package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.awaitWithClock;
import static ru.pelraro.JobTestSupport.find;
import static ru.pelraro.JobTestSupport.firstSentDate;
import static ru.pelraro.JobTestSupport.imap;
import static ru.pelraro.JobTestSupport.row;
import static ru.pelraro.JobTestSupport.runLooperFor;
import static ru.pelraro.JobTestSupport.runStartedJobs;
import static ru.pelraro.JobTestSupport.startGreenMail;
import static ru.pelraro.JobTestSupport.subjects;
import static ru.pelraro.JobTestSupport.swipeToQuickActions;
import static ru.pelraro.JobTestSupport.titles;
import static ru.pelraro.JobTestSupport.useAccount;
import static ru.pelraro.JobTestSupport.useApiServer;
import static ru.pelraro.JobTestSupport.useImapAccount;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Flags;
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

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.MailListFiltersAdapter;
import ru.pelraro.fragments.mailbox.Filter;
import ru.pelraro.fragments.mailbox.ThreadMessagesFragment;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.ThreadMessagesActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.MailsFragment;

/**
 * The message list's options and gestures from the main screen: pull-to-refresh, the filters,
 * the view modes chosen by the appearance settings, edit mode and the swipe quick actions; IMAP
 * against GreenMail on the ports assets/providers.json gives example.test, and the view modes of
 * the thread list for an HTTP account against the mail API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListModesJobTest {

    private static final String LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";

    private GreenMail mGreenMail;
    private MailApiServer mServer;
    private Application mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // the next test's app must not get the results of this one's commands
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
        if (mGreenMail != null) {
            mGreenMail.stop();
        }
        if (mServer != null) {
            mServer.stop();
        }
    }

    private void imapAccount() throws Exception {
        mGreenMail = startGreenMail(LOGIN, PASSWORD, "Drafts", "Sent", "Spam", "Trash");
        useImapAccount(mContext, LOGIN, PASSWORD);
    }

    private void httpAccount() throws Exception {
        httpAccount(new MailApiServer());
    }

    private void httpAccount(MailApiServer server) throws Exception {
        mServer = server;
        useApiServer(mContext, mServer);
        useAccount(mContext, new MailboxProfile("user@example.test", "secret1"), "type", Authenticator.Type.DEFAULT.toString());
    }

    /** Puts messages into the inbox, the first one oldest; a subject starting "u:" stays unread, one holding "f:" is flagged. */
    private void deliver(String... subjects) throws Exception {
        Store store = imap(LOGIN, PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        long time = firstSentDate(subjects.length) - 60000L;
        for (String subject : subjects) {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setFrom(new InternetAddress("alice@example.test"));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(LOGIN));
            message.setSubject(subject);
            message.setText("Body of " + subject);
            message.setSentDate(new java.util.Date(time += 60000L));
            message.setFlag(Flags.Flag.SEEN, !subject.startsWith("u:"));
            message.setFlag(Flags.Flag.FLAGGED, subject.contains("f:"));
            inbox.appendMessages(new Message[]{message});
        }
        store.close();
    }

    private Message serverMessage(String subject) throws Exception {
        Store store = imap(LOGIN, PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        for (Message message : inbox.getMessages()) {
            if (subject.equals(message.getSubject())) {
                return message;
            }
        }
        return null;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        awaitWithClock(20000, condition);
    }

    private MailsFragment openInbox(String... subjects) throws Exception {
        imapAccount();
        deliver(subjects);
        SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsFragment fragment = find(activity, MailsFragment.class);
        for (final String subject : subjects) {
            await(() -> row(fragment, subject) != null);
        }
        return fragment;
    }

    // Pulling the list down fetches the mail that came since it was shown
    @Test
    public void pullToRefreshBringsNewMail() throws Exception {
        final MailsFragment fragment = openInbox("first");
        deliver("second");
        SwipeRefreshLayout layout = fragment.getRefreshLayout();
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 1500; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 1500, 0));
        assertTrue(layout.isRefreshing());
        // Robolectric draws no frames, so the spinner never reaches its place, whose end calls
        // the listener the list set on the layout: call it as that end does
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        await(() -> subjects(fragment).contains("second"));
        assertEquals(Arrays.asList("first", "second"), subjects(fragment));
        // the end of the refresh stops the spinner
        await(() -> !layout.isRefreshing());
    }

    // The list's view made again, as a fragment's view is when it comes back from the back
    // stack, shows the mail once more
    @Test
    public void listViewMadeAgainShowsTheMail() throws Exception {
        final MailsFragment fragment = openInbox("first");
        fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        await(() -> row(fragment, "first") != null);
    }

    // The filter spinner of the toolbar lists only unread, then only flagged messages
    @Test
    public void filtersShowUnreadThenFlaggedMessages() throws Exception {
        final MailsFragment fragment = openInbox("read", "u:new", "f:marked", "u:f:both");
        Spinner spinner = (Spinner) fragment.getActivity().findViewById(R.id.spinner);
        MailListFiltersAdapter filters = (MailListFiltersAdapter) spinner.getAdapter();
        // an IMAP mailbox has no attachment search, so its spinner offers all, unread and flagged
        assertEquals(3, filters.getCount());

        spinner.setSelection(Arrays.asList(Filter.values()).indexOf(Filter.UNREAD));
        await(() -> subjects(fragment).equals(Arrays.asList("u:f:both", "u:new")));
        spinner.setSelection(Arrays.asList(Filter.values()).indexOf(Filter.FLAG));
        await(() -> subjects(fragment).equals(Arrays.asList("f:marked", "u:f:both")));
        spinner.setSelection(0);
        await(() -> subjects(fragment).size() == 4);
    }

    // HTTP: the server searches attachments, so the spinner also offers the messages with
    // attachments, which lists only those
    @Test
    public void attachmentsFilterListsTheMessagesWithFiles() throws Exception {
        String seed = "{\"accounts\": [{\"login\": \"user@example.test\", \"password\": \"secret1\", \"threads\": false,"
                + " \"folders\": [{\"id\": 0, \"name\": \"Inbox\", \"system\": true}], \"messages\": ["
                + "{\"folder\": 0, \"from\": \"a@example.test\", \"subject\": \"Plain\", \"text\": \"x\", \"date\": 1700000000},"
                + "{\"folder\": 0, \"from\": \"a@example.test\", \"subject\": \"With file\", \"text\": \"x\", \"date\": 1700000060,"
                + " \"attachments\": [{\"name\": \"a.txt\", \"base64\": \"aGVsbG8=\"}]}]}]}";
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(ThreadPreferenceActivity.getEnabledPrefKey(new MailboxProfile("user@example.test")), false).commit();
        httpAccount(new MailApiServer(new ByteArrayInputStream(seed.getBytes("UTF-8"))));
        SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        await(() -> subjects(find(activity, MailsFragment.class)).size() == 2);
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        assertEquals(4, spinner.getAdapter().getCount());
        spinner.setSelection(Arrays.asList(Filter.values()).indexOf(Filter.WITH_ATTACHMENTS));
        await(() -> subjects(find(activity, MailsFragment.class)).equals(Collections.singletonList("With file")));
    }

    // The appearance settings switch the thread lists between the snippet and the avatar rows
    @Test
    public void appearanceSettingsSwitchTheRowsOfTheThreadLists() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("prefs_key_appearance_avatar", false)
                .putBoolean("prefs_key_appearance_snippets", true).commit();
        httpAccount();
        SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsFragment fragment = find(activity, MailsFragment.class);
        await(() -> row(fragment, "Re: Welcome") != null);
        BaseMailMessagesAdapter.ItemViewHolder<?, MailItem<?>> row = row(fragment, "Re: Welcome");
        assertTrue(row instanceof BaseMailMessagesAdapter.SnippetHolder);
        assertEquals(row.getItem().getSnippet(), ((TextView) row.itemView.findViewById(R.id.snippet)).getText().toString());
        // the thread of two messages shows its counter
        assertEquals("2", ((TextView) row.itemView.findViewById(R.id.counter)).getText().toString());

        // the thread's own list shows each message's snippet in the same mode
        row.onClick(row.itemView);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ThreadMessagesActivity thread = Robolectric.buildActivity(ThreadMessagesActivity.class, intent).setup().get();
        final ThreadMessagesFragment messages = find(thread, ThreadMessagesFragment.class);
        await(() -> row(messages, "Welcome") != null);
        assertEquals("Hello and welcome to the test mailbox.",
                ((TextView) row(messages, "Welcome").itemView.findViewById(R.id.snippet)).getText().toString());

        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("prefs_key_appearance_avatar", true)
                .putBoolean("prefs_key_appearance_snippets", false).commit();
        await(() -> row(fragment, "Re: Welcome") instanceof BaseMailMessagesAdapter.AvatarHolder
                && row(messages, "Welcome") instanceof BaseMailMessagesAdapter.AvatarHolder);
        assertFalse(row(fragment, "Re: Welcome") instanceof BaseMailMessagesAdapter.SnippetAvatarHolder);
    }

    // A long press starts edit mode, a tap adds a second message, the toolbar (each action once)
    // marks both read
    @Test
    public void editModeMarksTheSelectedMessagesRead() throws Exception {
        final MailsFragment fragment = openInbox("u:one", "u:two", "u:three");
        row(fragment, "u:one").contentView.performLongClick();
        await(() -> fragment.isEditMode());
        row(fragment, "u:two").contentView.performClick();
        runLooperFor(50);
        assertEquals(2, fragment.getAdapter().getSelectedCount());

        Toolbar toolbar = (Toolbar) fragment.getActivity().findViewById(R.id.toolbar);
        // the "all" read and flag items are in the unread and unflag items' submenus, not beside them
        assertEquals(Arrays.asList("Select all", "Read", "Flag", "Move", "Spam", "Delete"), titles(toolbar.getMenu()));
        // all selected are unread, so the toolbar offers "read" and not "unread"
        assertTrue(toolbar.getMenu().findItem(R.id.toolbar_action_unread) == null);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.toolbar_action_read, 0));
        assertFalse(fragment.isEditMode());
        await(() -> {
            runStartedJobs(mContext);
            return serverMessage("u:one").isSet(Flags.Flag.SEEN) && serverMessage("u:two").isSet(Flags.Flag.SEEN);
        });
        assertFalse(serverMessage("u:three").isSet(Flags.Flag.SEEN));
    }

    // Back in edit mode ends it, as the toolbar's Up does, and the main screen stays
    @Test
    public void backEndsEditModeAndKeepsTheMainScreen() throws Exception {
        final MailsFragment fragment = openInbox("one");
        row(fragment, "one").contentView.performLongClick();
        await(() -> fragment.isEditMode());
        fragment.getActivity().onBackPressed();
        assertFalse(fragment.isEditMode());
        assertFalse(fragment.getActivity().isFinishing());
    }

    // Swiping a row to the left reveals its quick actions; the flag action flags it
    @Test
    public void swipeQuickActionFlagsTheMessage() throws Exception {
        final MailsFragment fragment = openInbox("swiped", "other");
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
        ViewGroup actions = swipeToQuickActions(row(fragment, "swiped").itemView);
        // archive-or-delete, spam, move, flag, read
        assertEquals(5, actions.getChildCount());
        actions.getChildAt(3).performClick();
        runLooperFor(500);
        await(() -> {
            runStartedJobs(mContext);
            return serverMessage("swiped").isSet(Flags.Flag.FLAGGED);
        });
        assertFalse(serverMessage("other").isSet(Flags.Flag.FLAGGED));
    }
}

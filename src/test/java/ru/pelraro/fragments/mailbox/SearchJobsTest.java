/*
 * Drives mail search end to end under Robolectric, always in the same order: set up an account,
 * load the inbox, open SearchActivity, then check the results. The account is either IMAP on
 * GreenMail through imapAccount, or HTTP on a seeded MailApiServer through httpAccount. The inbox
 * loads on SlideStackActivity, and SearchActivity opens either from the list's search item
 * (openSearch) or from a sender bubble's popup in the reader (openReader, then searchSender).
 * Results come from SearchMailsFragment and are polled, because loading and server queries run in
 * the background. A test may deliver a message after the list has loaded; finding it anyway shows
 * the query reached the server.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.find;
import static ru.pelraro.JobTestSupport.imap;
import static ru.pelraro.JobTestSupport.row;
import static ru.pelraro.JobTestSupport.runStartedJobs;
import static ru.pelraro.JobTestSupport.startGreenMail;
import static ru.pelraro.JobTestSupport.subjects;
import static ru.pelraro.JobTestSupport.titles;
import static ru.pelraro.JobTestSupport.useAccount;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import hirondelle.date4j.DateTime;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.SlideStackActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.CalendarRangeDialog;
import unnamed.MailsFragment;
import unnamed.Suggestion;

/**
 * Mail search, from its starts (the list's search item, "find mails" on a sender's bubble in a
 * message), with people suggestions and the date range, for an IMAP account against GreenMail on
 * the ports that assets/providers.json gives example.test and an HTTP account against the mail
 * API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * The same credentials create the GreenMail user and the app's account, and deliver and
     * seenOnServer log in with them directly, so the two must stay in step.
     */
    private static final String LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";

    /**
     * Also written as the "to" of every seeded message and used to key the thread preference in
     * httpAccount.
     */
    private static final String HTTP_LOGIN = "user@example.test";
    /**
     * The limit passed to every await poll in this class and to useAccount.
     */
    private static final long WAIT = 20000;

    /**
     * Only one of mGreenMail and mServer is set in a test, by whichever account helper it calls;
     * the other stays null and tearDown skips it.
     */
    private GreenMail mGreenMail;
    private MailApiServer mServer;
    private Context mContext;

    @Before
    public void setUp() {
        // The application context is shared by the preference edits, the account helpers and
        // useApiServer.
        mContext = RuntimeEnvironment.getApplication();
    }

    /** An IMAP account on GreenMail, on the ports that assets/providers.json gives example.test. */
    private void imapAccount() throws Exception {
        // The extra folder names must exist on the server, because deliver appends into "Sent" and
        // "Spam" by name.
        mGreenMail = startGreenMail(LOGIN, PASSWORD, "Drafts", "Sent", "Spam", "Trash");
        addAccount(LOGIN, PASSWORD, MailboxProfile.TransportType.IMAP);
    }

    /** An HTTP account on the mail API stand-in holding these messages ({folder, from, subject, date}). */
    private void httpAccount(String messages) throws Exception {
        // Seeds one account with five system folders. Inbox has id 0, which the short message
        // overload uses as its folder. The caller passes the messages already joined by commas, so
        // the text fits between the brackets.
        String seed = "{\"accounts\": [{\"login\": \"" + HTTP_LOGIN + "\", \"password\": \"secret1\", \"folders\": ["
                + "{\"id\": 0, \"name\": \"Inbox\", \"system\": true}, {\"id\": 500000, \"name\": \"Sent\", \"system\": true},"
                + "{\"id\": 500001, \"name\": \"Drafts\", \"system\": true}, {\"id\": 500002, \"name\": \"Trash\", \"system\": true},"
                + "{\"id\": 950, \"name\": \"Spam\", \"system\": true}], \"messages\": [" + messages + "]}]}";
        mServer = new MailApiServer(new ByteArrayInputStream(seed.getBytes("UTF-8")));
        useApiServer(mContext, mServer);
        // Stores false under the key that ThreadPreferenceActivity derives for this login.
        // commit() writes at once, before the account is added and its lists first load.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(ThreadPreferenceActivity.getEnabledPrefKey(new MailboxProfile(HTTP_LOGIN)), false)
                .commit();
        addAccount(HTTP_LOGIN, "secret1", MailboxProfile.TransportType.HTTP);
    }

    /**
     * Folder 0 is the seed's Inbox.
     */
    private static String message(String from, String subject, long seconds) {
        return message(0, from, subject, seconds);
    }

    /**
     * seconds is a Unix time in seconds; tests pass System.currentTimeMillis() / 1000 minus an
     * offset. The body "Body of " + subject matches what deliver writes for IMAP.
     */
    private static String message(long folder, String from, String subject, long seconds) {
        return "{\"folder\": " + folder + ", \"from\": \"" + from + "\", \"to\": \"" + HTTP_LOGIN + "\", \"subject\": \"" + subject
                + "\", \"text\": \"Body of " + subject + "\", \"date\": " + seconds + "}";
    }

    private void addAccount(String login, String password, MailboxProfile.TransportType transport) throws Exception {
        // The profile's transport is switched before registering, and the same transport goes in
        // again as the "transport_type" value beside the default authenticator type.
        useAccount(WAIT, mContext, new MailboxProfile(login, password).switchTransport(transport),
                "type", Authenticator.Type.DEFAULT.toString(), "transport_type", transport.toString());
    }

    @After
    public void tearDown() {
        // Each server is stopped only if this test started it, so the next test can start its own.
        if (mGreenMail != null) {
            mGreenMail.stop();
        }
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** Puts a message from this sender with this subject into a folder of the server. */
    private void deliver(String folder, String from, String subject) throws Exception {
        // Uses the current time, so the message falls in today's range for the date tests.
        deliver(folder, from, subject, new java.util.Date());
    }

    /** The same, sent and received at this date (the IMAP append keeps it as the internal date). */
    private void deliver(String folder, String from, String subject, java.util.Date date) throws Exception {
        // Opens a new IMAP connection for each message and closes it after the append.
        Store store = imap(LOGIN, PASSWORD);
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(LOGIN));
        message.setSubject(subject);
        message.setText("Body of " + subject);
        message.setSentDate(date);
        // The folder must be INBOX or one created in imapAccount, or the append fails.
        store.getFolder(folder).appendMessages(new Message[]{message});
        store.close();
    }

    private static void awaitSubjects(final MailsAbstractFragment fragment, final String... expected) throws Exception {
        try {
            // Compares the whole list in order. For example, ("Budget plan", "Budget review")
            // fails if the list has a third row or shows the two rows the other way round.
            await(WAIT, () -> subjects(fragment).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            // Rethrows with the list as it stood at timeout, which shows what the search returned.
            throw new AssertionError("listed " + subjects(fragment), e);
        }
    }

    private static EditText queryField(SearchActivity activity) {
        // The search screen puts its query field straight into the toolbar, so the first EditText
        // child is taken; the test fails if there is none.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        throw new AssertionError("no query field");
    }

    private MailsFragment openInbox(SlideStackActivity main, final String lastSubject) throws Exception {
        final MailsFragment list = find(main, MailsFragment.class);
        try {
            // Callers pass the subject they expect the loaded inbox to show, so the list is known
            // to be filled before the test goes on.
            await(WAIT, () -> subjects(list).contains(lastSubject));
        } catch (AssertionError e) {
            throw new AssertionError("listed " + subjects(list), e);
        }
        return list;
    }

    /** Opens the message of the list's row with this subject, as a tap on the row does. */
    static ReadActivity openReader(final MailsFragment list, final String subject) throws Exception {
        // Waits for the row, taps it, and builds ReadActivity from the intent the list started. It
        // then waits until the message content is loaded, so the sender block is filled when
        // searchSender reads it.
        await(WAIT, () -> row(list, subject) != null);
        BaseMailMessagesAdapter.ItemViewHolder<?, MailItem<?>> row = row(list, subject);
        row.onClick(row.itemView);
        Intent intent = shadowOf(list.getActivity()).getNextStartedActivity();
        final ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        await(WAIT, () -> {
            MailViewFragment view = find(reader, MailViewFragment.class);
            return view != null && view.getMessageContent() != null;
        });
        return reader;
    }

    /** A long press on the sender's bubble in the message offers "find mails" for the sender. */
    private static SearchActivity searchSender(ReadActivity reader, String sender) {
        // Each bubble whose text contains the given part of the address gets a long click. For
        // example, "alice" matches the bubble showing the full address.
        ViewGroup from = find(reader, MailViewFragment.class).getFromBlock();
        for (int i = 0; i < from.getChildCount(); i++) {
            TextView text = (TextView) from.getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getText().toString().contains(sender)) {
                from.getChildAt(i).performLongClick();
            }
        }
        // The long press shows its actions in a popup window, taken here as the latest one the
        // application shows.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView actions = (ListView) popup.getContentView().findViewById(R.id.popup_list);
        // The popup list's position is taken to be the enum ordinal of SEARCH_MAILS, so the list
        // must keep the enum's order.
        int find = BubblePopupWindow.BubbleAction.SEARCH_MAILS.ordinal();
        actions.performItemClick(actions.getAdapter().getView(find, null, actions), find, find);
        // The chosen action starts the search through the reader, which is where the intent is
        // collected.
        Intent intent = shadowOf(reader).getNextStartedActivity();
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    // The list's search item opens the search screen for the current folder; the query runs on
    // the server too, so it finds mail the list has not loaded yet
    @Test
    public void searchFromTheListFindsMatchesOnTheServer() throws Exception {
        imapAccount();
        // "Re: budget" goes to Sent, and the search must leave it out because it runs only in the
        // current folder, INBOX.
        deliver("INBOX", "alice@example.test", "Budget plan");
        deliver("INBOX", "alice@example.test", "Lunch");
        deliver("Sent", LOGIN, "Re: budget");
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        MailsFragment list = openInbox(main, "Lunch");
        // This message is delivered after the list has loaded, so only a search on the server can
        // return it.
        deliver("INBOX", "carol@example.test", "Budget review");

        list.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_search));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EditText query = queryField(search);
        query.setText("budget");
        // Submits the query the way the keyboard's search key does.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "budget" matches "Budget plan" and "Budget review" regardless of case.
        awaitSubjects(find(search, SearchMailsFragment.class), "Budget plan", "Budget review");
    }

    // From the reader: "find mails from" on a sender in a message searches every folder but spam and trash
    @Test
    public void findMailsFromASenderSearchesAllFoldersButSpam() throws Exception {
        imapAccount();
        deliver("INBOX", "alice@example.test", "Hello");
        // This message comes from a different sender and must not match.
        deliver("INBOX", "carol@example.test", "Other");
        deliver("Sent", "alice@example.test", "Shared note");
        // Same sender but in Spam, which the sender search must skip.
        deliver("Spam", "alice@example.test", "Cheap offer");
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        MailsFragment list = openInbox(main, "Other");

        final ReadActivity reader = openReader(list, "Hello");
        SearchActivity search = searchSender(reader, "alice");
        // The field holds the full address even though only part of it was used to pick the
        // bubble.
        assertEquals("alice@example.test", queryField(search).getText().toString());
        awaitSubjects(find(search, SearchMailsFragment.class), "Hello", "Shared note");
    }

    // From the reader, HTTP: the server searches the sender in the folders the list has not loaded
    @Test
    public void findMailsFromASenderSearchesTheServer() throws Exception {
        // Offsets in seconds: "Other" is the newest (now - 60), so openInbox waits for it. "Shared
        // note" sits in folder 500000, the seed's Sent.
        long now = System.currentTimeMillis() / 1000L;
        httpAccount(message("alice@example.test", "Hello", now - 120) + "," + message("carol@example.test", "Other", now - 60)
                + "," + message(500000, "alice@example.test", "Shared note", now - 180));
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        SearchActivity search = searchSender(openReader(openInbox(main, "Other"), "Hello"), "alice");
        awaitSubjects(find(search, SearchMailsFragment.class), "Hello", "Shared note");
    }

    /** Opens the search screen from the inbox's search item, as the list does. */
    private SearchActivity openSearch(String lastSubject) throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        MailsFragment list = openInbox(main, lastSubject);
        // Same entry point as in searchFromTheListFindsMatchesOnTheServer: the toolbar search
        // item, then the activity it starts.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_search));
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    // HTTP: the search screen loads the people of the mailbox (its contacts and correspondents)
    // from the server's people search; typed text, even in the other keyboard layout, suggests
    // them, and a chosen person is searched
    @Test
    public void typedTextSuggestsThePeopleOfTheMailbox() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        // Only the two senders of these messages can appear as people of the mailbox.
        httpAccount(message("alice@example.test", "Budget plan", now - 120) + "," + message("carol@example.test", "Lunch", now - 60));
        SearchActivity search = openSearch("Lunch");
        final AutoCompleteTextView query = (AutoCompleteTextView) queryField(search);
        // the people arrive before anything is typed
        await(WAIT, () -> query.getAdapter().getCount() > 0);
        // "alic" typed in the Cyrillic layout
        query.setText("\u0444\u0434\u0448\u0441");
        // An array so the lambda can write the index; it is reset on each poll so a stale index is
        // never used.
        final int[] position = {-1};
        await(WAIT, () -> {
            ListAdapter adapter = query.getAdapter();
            position[0] = -1;
            // Scans the adapter on every poll, because its entries change while the typed text is
            // filtered.
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof Suggestion && "alice@example.test".equals(((Suggestion) item).getEmail())) {
                    position[0] = i;
                }
            }
            // The wait ends only when the wanted address is in the list and the adapter holds
            // exactly two entries.
            return position[0] >= 0 && adapter.getCount() == 2;
        });
        // Calls the listener directly; only the position and id are given, with no parent or view.
        query.getOnItemClickListener().onItemClick(null, null, position[0], position[0]);
        // Picking a suggestion replaces the typed layout text with the person's address.
        assertEquals("alice@example.test", query.getText().toString());
        // Only the chosen person's message matches; "Lunch" comes from the other sender.
        awaitSubjects(find(search, SearchMailsFragment.class), "Budget plan");
    }

    /**
     * Picks the days from the first of the calendar's current page to today and confirms them; a
     * day clicked before the one clicked first starts the range.
     */
    private static void pickDaysUpToToday(SearchActivity search, boolean todayFirst) {
        // Menu item id 1 opens the calendar dialog, which is looked up afterwards by its tag.
        search.onOptionsItemSelected(new RoboMenuItem(1));
        // The pending transaction and the main looper are run first so that the dialog and its
        // view exist before the lookup.
        search.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        CalendarRangeDialog dialog = (CalendarRangeDialog) search.getSupportFragmentManager().findFragmentByTag("search_calendar");
        DateTime today = DateTime.today(TimeZone.getDefault());
        ViewGroup pager = (ViewGroup) dialog.getView().findViewById(R.id.date_pager);
        GridView month = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            // The pager holds more than one month grid; the current page is taken as the grid
            // whose item at position 15 is in today's month.
            if (((DateTime) grid.getAdapter().getItem(15)).getMonth().equals(today.getMonth())) {
                month = grid;
            }
        }
        int todayCell = 0;
        for (int i = 0; i < month.getAdapter().getCount(); i++) {
            // Finds today's cell in that grid; if nothing matches, todayCell stays 0.
            if (today.isSameDayAs((DateTime) month.getAdapter().getItem(i))) {
                todayCell = i;
            }
        }
        // With todayFirst, today is clicked first and cell 0 second, and the earlier day still
        // starts the range; without it, the order is reversed.
        for (int cell : todayFirst ? new int[]{todayCell, 0} : new int[]{0, todayCell}) {
            month.performItemClick(month.getAdapter().getView(cell, null, month), cell, cell);
        }
        // Nothing is searched until the range is confirmed.
        dialog.getView().findViewById(R.id.confirm_button).performClick();
    }

    // HTTP: the date item of the search screen searches the days picked in the calendar, the
    // last day included, in the list's folder on the server too (past the page the list loaded)
    @Test
    public void dateRangeSearchesTheServer() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        // "Budget plan" at now - 1000 is older than all 65 lunches (from now - 10 down to now -
        // 650), so it sorts after every one of them. The message at the fixed timestamp 1700000000
        // must stay out of the range.
        StringBuilder messages = new StringBuilder(message("alice@example.test", "Budget 2023", 1700000000L))
                .append(",").append(message("alice@example.test", "Budget plan", now - 1000));
        for (int i = 1; i <= 65; i++) {
            messages.append(",").append(message("carol@example.test", "Lunch " + i, now - 10 * i));
        }
        httpAccount(messages.toString());
        // "Lunch 1", at now - 10, is the newest message.
        SearchActivity search = openSearch("Lunch 1");
        pickDaysUpToToday(search, false);
        final SearchMailsFragment results = find(search, SearchMailsFragment.class);
        // Uses contains instead of an exact list, because the range also holds every lunch
        // message.
        await(WAIT, () -> subjects(results).contains("Budget plan"));
        assertFalse(subjects(results).contains("Budget 2023"));
    }

    // IMAP: the range is searched on the IMAP server by the messages' dates (here picked from
    // its last day back)
    @Test
    public void dateRangeSearchesTheImapServer() throws Exception {
        imapAccount();
        // The fixed date becomes the IMAP internal date the server's date search looks at.
        deliver("INBOX", "alice@example.test", "Budget 2023", new java.util.Date(1700000000000L));
        deliver("INBOX", "carol@example.test", "Lunch");
        SearchActivity search = openSearch("Lunch");
        // Delivered after the search screen opened, so only the server's date search can find it.
        deliver("INBOX", "alice@example.test", "Budget plan");
        pickDaysUpToToday(search, true);
        // Newest first; the message with the fixed date is left out.
        awaitSubjects(find(search, SearchMailsFragment.class), "Budget plan", "Lunch");
    }

    // Long-pressed search results offer the list's edit-mode actions, and "read" marks
    // them read on the server
    @Test
    public void selectedResultsOfferTheEditModeActions() throws Exception {
        imapAccount();
        deliver("INBOX", "alice@example.test", "Budget plan");
        deliver("INBOX", "carol@example.test", "Budget review");
        deliver("INBOX", "carol@example.test", "Lunch");
        SearchActivity search = openSearch("Lunch");
        EditText query = queryField(search);
        query.setText("budget");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchMailsFragment results = find(search, SearchMailsFragment.class);
        awaitSubjects(results, "Budget plan", "Budget review");
        final Toolbar toolbar = (Toolbar) search.findViewById(R.id.toolbar);
        // Waits for the folder title first, so the restored title can be compared with it at the
        // end.
        await(WAIT, () -> "Inbox".equals(String.valueOf(toolbar.getTitle())));
        // The long press starts edit mode with this row selected, and the plain click on the next
        // row adds it to the selection.
        row(results, "Budget plan").contentView.performLongClick();
        row(results, "Budget review").contentView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, results.getAdapter().getSelectedCount());
        // In edit mode the title shows how many are selected.
        assertEquals("2", String.valueOf(toolbar.getTitle()));

        Menu menu = toolbar.getMenu();
        // The exact titles, in order, of the edit-mode toolbar menu.
        assertEquals(Arrays.asList("Date", "Select all", "Read", "Flag", "Move", "Spam", "Delete"), titles(menu));
        assertTrue(menu.performIdentifierAction(R.id.toolbar_action_read, 0));
        await(WAIT, () -> {
            // The "read" marking runs as started jobs, so each poll runs them before checking the
            // server.
            runStartedJobs(RuntimeEnvironment.getApplication());
            return seenOnServer().equals(Arrays.asList("Budget plan", "Budget review"));
        });
        // edit mode over, the title reads as before it
        await(WAIT, () -> !results.isEditMode() && "Inbox".equals(String.valueOf(toolbar.getTitle())));
    }

    /** The subjects of the server's inbox messages marked seen. */
    private static List<String> seenOnServer() throws Exception {
        // Reads the flags straight from the server over a new connection. The list follows the
        // inbox's message order, which is the delivery order; the unread "Lunch" is left out.
        Store store = imap(LOGIN, PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        List<String> seen = new ArrayList<>();
        for (Message message : inbox.getMessages()) {
            if (message.isSet(Flags.Flag.SEEN)) {
                seen.add(message.getSubject());
            }
        }
        store.close();
        return seen;
    }
}

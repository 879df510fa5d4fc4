/*
 * Robolectric tests that drive the folder settings screen and the main thread list against a local
 * mail API server, then check both the server's stored state and what the screens show. Each test
 * gets a fresh server and account from setUp, and tearDown stops that server. Screens are driven
 * through their real widgets and dialogs, and the main looper is idled so queued UI work runs.
 * Background work is pushed along by calling runStartedJobs inside await polls, and each test then
 * waits until the server and the list agree.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.find;
import static ru.pelraro.JobTestSupport.findView;
import static ru.pelraro.JobTestSupport.refreshAccountNow;
import static ru.pelraro.JobTestSupport.row;
import static ru.pelraro.JobTestSupport.runStartedJobs;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.settings.FoldersSettingsActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.ui.SlideStackActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.MailsFragment;
import unnamed.StrategyPositionConverter;

/**
 * Folders over HTTP from the settings' folder screen (create, rename, delete a user folder) and threads from
 * the main screen's list (edit mode: move several threads; a thread's spam quick action, also with
 * the server down), against the mail API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpFolderScreensJobTest {

    /**
     * The account login, used both to create the account and to query the server's folders and
     * subjects for it.
     */
    private static final String LOGIN = "user@example.test";
    /**
     * One bound shared by every await in these tests.
     */
    private static final long WAIT = 20000;

    /**
     * A new instance is built for every test, so no server state carries from one test to the
     * next; some tests stop it and start it again.
     */
    private MailApiServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = new MailApiServer();
        // The server is registered before the account is added, so the first refresh already goes
        // to it.
        useApiServer(mApp, mServer);
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret1");
        addAccount(mApp, profile, "type", "DEFAULT");
        refreshAccountNow(mApp, profile);
        final CommonDataManager dataManager = CommonDataManager.from(mApp);
        // the folders the new account's first load brings, as the screens find them
        await(WAIT, () -> dataManager.getCache().getFoldersCache().get(1L, LOGIN) != null
                && RequestArbitor.from(mApp).hasNoActiveRequests());
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that already stopped the server themselves.
        mServer.stop();
    }

    private static List<String> listedFolders(FragmentActivity screen) {
        // Reads the adapter rather than the drawn rows, so folders scrolled off screen still
        // count.
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.listView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is cast to MailBoxFolder, so an adapter holding any other type would fail
            // here with a ClassCastException.
            names.add(((MailBoxFolder) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** The folder screen as the settings' preference starts it: no account named, the current one. */
    private static FoldersSettingsActivity openFolders() throws Exception {
        // setup() takes the activity through its lifecycle to the resumed state before the test
        // touches its views.
        final FoldersSettingsActivity screen = Robolectric.buildActivity(FoldersSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FoldersSettingsActivity.class)).setup().get();
        // "Work" shows up only after the server's folders reach the list, so this marks the screen
        // as loaded.
        await(WAIT, () -> listedFolders(screen).contains("Work"));
        return screen;
    }

    /** Types the name (if any) into the shown dialog and presses OK. */
    private static void enterName(FragmentActivity screen, String tag, String name) {
        // Idling first lets the dialog that the preceding click scheduled attach to the fragment
        // manager, so the lookup by tag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag doubles as the failure message, so a missing dialog is named in the report.
        assertNotNull(tag, dialog);
        Dialog shown = dialog.getDialog();
        // A null name only confirms the dialog, which is how the delete confirmation is answered.
        if (name != null) {
            findView(shown.getWindow().getDecorView(), EditText.class).setText(name);
        }
        // The button is picked by its OK text, not by its position in the dialog.
        findView(shown.getWindow().getDecorView(), Button.class, screen.getString(R.string.ok)).performClick();
        // Idling again runs the click's main-thread work before the caller checks any results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The toolbar's "add folder" item -> name dialog -> progress dialog -> data manager -> CreateFolder
    @Test
    public void folderCreatedFromTheToolbarIsStoredAndListed() throws Exception {
        final FoldersSettingsActivity screen = openFolders();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Fires the menu item's handler as a tap on the toolbar would.
        toolbar.getMenu().performIdentifierAction(R.id.toolbar_action_add_folder, 0);
        enterName(screen, "create_folder_dialog_name", "Projects");
        // The server is checked first and the list second, so the test passes only after the
        // change has reached both.
        await(WAIT, () -> mServer.getFolderNames(LOGIN).contains("Projects"));
        await(WAIT, () -> listedFolders(screen).contains("Projects"));
        // Checked last because the success toast comes with the result, after the list has
        // updated.
        assertEquals(screen.getString(R.string.add_folder_status_ok), ShadowToast.getTextOfLatestToast());
    }

    /** The row of a folder in the screen's list. */
    private static View folderRow(FragmentActivity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((MailBoxFolder) list.getAdapter().getItem(i)).getName())) {
                // getView with a null convertView builds a new row through the adapter, so clicks
                // on it reach the listeners the adapter sets.
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Failing here makes a missing folder show up as a clear assertion, not a null view later.
        throw new AssertionError("no row " + name);
    }

    // A user folder's row: "edit" renames it, "delete" (confirmed) removes it on the server
    @Test
    public void userFolderRenamedThenDeleted() throws Exception {
        final FoldersSettingsActivity screen = openFolders();
        folderRow(screen, "Work").findViewById(R.id.edit).performClick();
        enterName(screen, "FolderNameDialog", "Jobs");
        await(WAIT, () -> mServer.getFolderNames(LOGIN).contains("Jobs"));
        await(WAIT, () -> listedFolders(screen).contains("Jobs"));

        folderRow(screen, "Jobs").findViewById(R.id.delete).performClick();
        // The delete confirmation uses the same dialog tag as the rename, so a null name just
        // presses OK.
        enterName(screen, "FolderNameDialog", null);
        await(WAIT, () -> !listedFolders(screen).contains("Jobs"));
        // Checked only after the list has dropped the folder, so the server call has already
        // finished.
        assertFalse(mServer.getFolderNames(LOGIN).contains("Jobs"));
        // its message went to the trash
        assertEquals(Collections.singletonList("Meeting"), mServer.getSubjects(LOGIN, 500002));
    }

    // a rename the server never gets is reported, and the list keeps the old name
    @Test
    public void renameWithTheServerDownIsReported() throws Exception {
        final FoldersSettingsActivity screen = openFolders();
        folderRow(screen, "Work").findViewById(R.id.edit).performClick();
        // Stopping the server after the dialog opens but before OK makes the rename request itself
        // the one that fails.
        mServer.stop();
        enterName(screen, "FolderNameDialog", "Jobs");
        // The error toast arrives asynchronously, so the test waits for it instead of reading it
        // at once.
        await(WAIT, () -> screen.getString(R.string.rename_folder_status_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(listedFolders(screen).contains("Work"));
    }

    // the name rules of the add dialog: a taken name (any case) and a blank one never reach the server
    @Test
    public void takenOrBlankNameIsRefusedOnTheScreen() throws Exception {
        FoldersSettingsActivity screen = openFolders();
        // Snapshot used at the end to prove that neither refused name created a folder on the
        // server.
        List<String> before = mServer.getFolderNames(LOGIN);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.toolbar_action_add_folder, 0);
        // "work" against the existing "Work" shows that the conflict check ignores case.
        enterName(screen, "create_folder_dialog_name", "work");
        assertEquals(screen.getString(R.string.folder_name_conflict, "work"), ShadowToast.getTextOfLatestToast());
        // A name made only of spaces is refused as blank, not as a conflict.
        enterName(screen, "create_folder_dialog_name", "   ");
        assertEquals(screen.getString(R.string.folder_need_input_name), ShadowToast.getTextOfLatestToast());
        // The dialog stays open after a refusal, which is why the second enterName could find it
        // again by tag.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("create_folder_dialog_name"));
        assertEquals(before, mServer.getFolderNames(LOGIN));
    }

    /** The main screen's list with these rows shown, each one long-pressed into the selection. */
    private static MailsFragment selectRows(SlideStackActivity main, final String... subjects) throws Exception {
        final MailsFragment list = find(main, MailsFragment.class);
        // Every requested row must be bound before any is pressed; if one is missing, the whole
        // check is retried on the next poll.
        await(WAIT, () -> {
            for (String subject : subjects) {
                if (row(list, subject) == null) {
                    return false;
                }
            }
            return true;
        });
        for (String subject : subjects) {
            BaseMailMessagesAdapter.ItemViewHolder<?, ?> row = row(list, subject);
            // A long press adds the row to the selection, and the first one also switches the list
            // into edit mode.
            row.onLongClick(row.itemView);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isEditMode());
        return list;
    }

    // Edit mode with two threads, "move" in the toolbar, the folder picked in the dialog
    @Test
    public void threadsSelectedInEditModeMoveToThePickedFolder() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        selectRows(main, "Weekly report", "Re: Welcome");
        // clickMenuItem returns whether the item was handled, so a missing or disabled move action
        // fails here.
        assertTrue(shadowOf(main).clickMenuItem(R.id.toolbar_thread_action_move));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FOLDER_SELECTION_DIALOG");
        assertNotNull(picker);
        final ListView folders = findView(picker.getDialog().getWindow().getDecorView(), ListView.class);
        // The picker fills its list asynchronously, so positions are read only once it has
        // entries.
        await(WAIT, () -> folders.getCount() > 0);
        int work = -1;
        for (int i = 0; i < folders.getCount(); i++) {
            Object item = folders.getItemAtPosition(i);
            // Items that are not MailBoxFolder are skipped; if several match, the last matching
            // position wins.
            if (item instanceof MailBoxFolder && "Work".equals(((MailBoxFolder) item).getName())) {
                work = i;
            }
        }
        assertTrue(work >= 0);
        // Clicks by position with no view, passing the position as the item id.
        folders.performItemClick(null, work, work);
        await(WAIT, () -> {
            // Jobs started by the move run only when pushed here, so each poll advances them
            // before checking the server.
            runStartedJobs(mApp);
            return mServer.getSubjects(LOGIN, 1).size() == 4;
        });
        // After the move, the inbox (folder 0 here) must hold none of the messages.
        assertTrue(mServer.getSubjects(LOGIN, 0).isEmpty());
    }

    // A thread's "spam" quick action in the list: the thread leaves the list and the server's
    // inbox and lands in its Spam folder
    @Test
    public void threadMarkedAsSpamFromTheListLandsInSpam() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsFragment list = find(main, MailsFragment.class);
        await(WAIT, () -> row(list, "Weekly report") != null && row(list, "Re: Welcome") != null);
        // The listener is built for the row's thread id and fired directly, without its button,
        // passing a null view.
        list.getClickFactory().createSpamListener((Comparable<?>) row(list, "Weekly report").getItem().getId()).onClick(null);
        await(WAIT, () -> {
            runStartedJobs(mApp);
            return mServer.getSubjects(LOGIN, 950).equals(Collections.singletonList("Weekly report"));
        });
        // The thread that was not marked stays in the inbox in the server's order.
        assertEquals(Arrays.asList("Re: Welcome", "Welcome"), mServer.getSubjects(LOGIN, 0));
        // The row leaves the list once the local state catches up; the other thread's row stays.
        await(WAIT, () -> row(list, "Weekly report") == null && row(list, "Re: Welcome") != null);
    }

    // a spam the server never got (it was down) keeps its local mark, and the next refresh of
    // the list sends it: the thread lands in Spam and does not come back to the list
    @Test
    public void spamMadeWithTheServerDownIsSentOnTheNextRefresh() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsFragment list = find(main, MailsFragment.class);
        await(WAIT, () -> row(list, "Weekly report") != null);
        // The port is kept so the server can come back at the same address the app already uses.
        int port = mServer.getPort();
        mServer.stop();
        list.getClickFactory().createSpamListener((Comparable<?>) row(list, "Weekly report").getItem().getId()).onClick(null);
        // the offline sync the spam asked for has run (a pass after the one that started it) and failed
        final boolean[] synced = new boolean[1];
        // ended is computed before this poll runs jobs, so success needs a later poll: on poll 1
        // jobs run and synced becomes true while ended is false; on poll 2 ended is true if no
        // request is active.
        await(WAIT, () -> {
            boolean ended = synced[0] && RequestArbitor.from(mApp).hasNoActiveRequests();
            synced[0] |= runStartedJobs(mApp);
            return ended && row(list, "Weekly report") == null;
        });
        mServer.start(port);
        // Nothing has reached Spam yet, which shows the failed sync did not deliver the mark.
        assertEquals(Collections.emptyList(), mServer.getSubjects(LOGIN, 950));
        // A list refresh is what sends the pending spam mark once the server is back.
        list.loadFolderData();
        await(WAIT, () -> {
            runStartedJobs(mApp);
            return mServer.getSubjects(LOGIN, 950).equals(Collections.singletonList("Weekly report"))
                    && RequestArbitor.from(mApp).hasNoActiveRequests();
        });
        // The thread stays out of the list after the refresh, so the refresh did not bring it back
        // from the server.
        assertTrue(row(list, "Weekly report") == null && row(list, "Re: Welcome") != null);
    }

    private static List<String> entries(StrategyPositionConverter converter) {
        List<String> entries = new ArrayList<>();
        try {
            // There is no bound on the loop; it ends when getEntry throws
            // IndexOutOfBoundsException past the last entry.
            for (int i = 0; ; i++) {
                // Each entry is written as id@relativePosition, for example "c@0", so one list
                // compares both values.
                entries.add(converter.getEntry(i).getId() + "@" + converter.getEntry(i).getRelativePosition());
            }
        } catch (IndexOutOfBoundsException end) {
            return entries;
        }
    }

    // the merge under the list's rows: when a new row arrives on top, the rows that stay take
    // their adapter's new positions (a row leaving the top is the spam test above)
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void rowsBelowANewTopRowTakeTheirNewPositions() {
        // The adapter and the delegate both read this list, so changing it changes the count and
        // the ids together.
        final List<String> ids = new ArrayList<>(Arrays.asList("b", "a"));
        RecyclerView.Adapter rows = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // No holders are ever created; the converter needs only the count and the ids.
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return ids.size();
            }
        };
        StrategyPositionConverter converter = new StrategyPositionConverter(new StrategyPositionConverter.AdapterDelegate(rows) {
            @Override
            public Comparable getCustomId(int position) {
                // Ids come from the shared list by position, so after the insert position 0 maps
                // to "c".
                return ids.get(position);
            }
        });
        // Before the insert the entries would be b@0 and a@1; after "c" goes on top, the notify
        // must shift them to b@1 and a@2.
        ids.add(0, "c");
        rows.notifyDataSetChanged();
        assertEquals(Arrays.asList("c@0", "b@1", "a@2"), entries(converter));
    }

}

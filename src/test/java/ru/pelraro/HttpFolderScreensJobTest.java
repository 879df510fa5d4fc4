package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.settings.FoldersSettingsActivity;
import ru.pelraro.mailbox.cmd.server.MailApiInterfaceProvider;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.sync.DirectIntentReceiver;
import ru.pelraro.sync.OfflineSyncTaskService;
import ru.pelraro.ui.SlideStackActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.CommandFactory;
import unnamed.MailsFragment;
import unnamed.StrategyPositionConverter;

/**
 * B2 over HTTP from the settings' folder screen (create, rename, delete a user folder) and B6 from
 * the main screen's list (edit mode: move several threads; a thread's spam quick action, also with
 * the server down), against the mail API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpFolderScreensJobTest {

    private static final String LOGIN = "user@example.test";

    private MailApiServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new MailApiServer();
        int port = mServer.start(0);
        mApp = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("ru.pelraro.preference_scheme_" + MailApiInterfaceProvider.HOST_NAME, "http")
                .putString("ru.pelraro.preference_host_" + MailApiInterfaceProvider.HOST_NAME, "127.0.0.1:" + port)
                .commit();
        Bundle userData = new Bundle();
        userData.putString("type", "DEFAULT");
        AccountManager.get(mApp).addAccountExplicitly(new Account(LOGIN, "tormail.pelraro.ru"), "secret1", userData);
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret1");
        CommandFactory.create(new RefreshAccounts(mApp, Collections.singletonList(profile))).execute();
        final CommonDataManager dataManager = CommonDataManager.from(mApp);
        dataManager.setAccount(profile);
        // the folders the new account's first load brings, as the screens find them
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dataManager.getCache().getFoldersCache().get(1L, LOGIN) != null
                        && RequestArbitor.from(mApp).hasNoActiveRequests();
            }
        });
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> listedFolders(FragmentActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.listView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((MailBoxFolder) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** The folder screen as the settings' preference starts it: no account named, the current one. */
    private static FoldersSettingsActivity openFolders() throws Exception {
        final FoldersSettingsActivity screen = Robolectric.buildActivity(FoldersSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FoldersSettingsActivity.class)).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listedFolders(screen).contains("Work");
            }
        });
        return screen;
    }

    /** Types the name (if any) into the shown dialog and presses OK. */
    private static void enterName(FragmentActivity screen, String tag, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        Dialog shown = dialog.getDialog();
        if (name != null) {
            find(shown.getWindow().getDecorView(), EditText.class, null).setText(name);
        }
        find(shown.getWindow().getDecorView(), Button.class, screen.getString(R.string.ok)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // B2: the toolbar's "add folder" item -> name dialog -> progress dialog -> data manager -> CreateFolder
    @Test
    public void folderCreatedFromTheToolbarIsStoredAndListed() throws Exception {
        final FoldersSettingsActivity screen = openFolders();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.toolbar_action_add_folder, 0);
        enterName(screen, "create_folder_dialog_name", "Projects");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.getFolderNames(LOGIN).contains("Projects");
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listedFolders(screen).contains("Projects");
            }
        });
        assertEquals(screen.getString(R.string.add_folder_status_ok), ShadowToast.getTextOfLatestToast());
    }

    /** The row of a folder in the screen's list. */
    private static View folderRow(FragmentActivity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((MailBoxFolder) list.getAdapter().getItem(i)).getName())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + name);
    }

    // B2: a user folder's row: "edit" renames it, "delete" (confirmed) removes it on the server
    @Test
    public void userFolderRenamedThenDeleted() throws Exception {
        final FoldersSettingsActivity screen = openFolders();
        folderRow(screen, "Work").findViewById(R.id.edit).performClick();
        enterName(screen, "FolderNameDialog", "Jobs");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.getFolderNames(LOGIN).contains("Jobs");
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listedFolders(screen).contains("Jobs");
            }
        });

        folderRow(screen, "Jobs").findViewById(R.id.delete).performClick();
        enterName(screen, "FolderNameDialog", null);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !listedFolders(screen).contains("Jobs");
            }
        });
        assertFalse(mServer.getFolderNames(LOGIN).contains("Jobs"));
        // its message went to the trash
        assertEquals(Collections.singletonList("Meeting"), mServer.getSubjects(LOGIN, 500002));
    }

    // a rename the server never gets is reported, and the list keeps the old name
    @Test
    public void renameWithTheServerDownIsReported() throws Exception {
        final FoldersSettingsActivity screen = openFolders();
        folderRow(screen, "Work").findViewById(R.id.edit).performClick();
        mServer.stop();
        enterName(screen, "FolderNameDialog", "Jobs");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getString(R.string.rename_folder_status_error).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(listedFolders(screen).contains("Work"));
    }

    // the name rules of the add dialog: a taken name (any case) and a blank one never reach the server
    @Test
    public void takenOrBlankNameIsRefusedOnTheScreen() throws Exception {
        FoldersSettingsActivity screen = openFolders();
        List<String> before = mServer.getFolderNames(LOGIN);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.toolbar_action_add_folder, 0);
        enterName(screen, "create_folder_dialog_name", "work");
        assertEquals(screen.getString(R.string.folder_name_conflict, "work"), ShadowToast.getTextOfLatestToast());
        enterName(screen, "create_folder_dialog_name", "   ");
        assertEquals(screen.getString(R.string.folder_need_input_name), ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("create_folder_dialog_name"));
        assertEquals(before, mServer.getFolderNames(LOGIN));
    }

    /** Runs the offline sync job the app handed to its direct job runner, as the system would; true if there was one. */
    private boolean runStartedJobs() {
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, OfflineSyncTaskService.class),
                Robolectric.buildService(OfflineSyncTaskService.class).create().get().onBind(null));
        boolean ran = false;
        Intent started;
        while ((started = shadowOf(mApp).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && DirectIntentReceiver.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(DirectIntentReceiver.class, started).create().startCommand(0, 1);
                ran = true;
            }
        }
        return ran;
    }

    private static MailsFragment mailList(FragmentActivity activity) {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MailsFragment) {
                return (MailsFragment) fragment;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static BaseMailMessagesAdapter.ItemViewHolder<?, ?> row(MailsFragment fragment, String subject) {
        RecyclerView list = fragment.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof BaseMailMessagesAdapter.ItemViewHolder
                    && String.valueOf(((BaseMailMessagesAdapter.ItemViewHolder<?, MailItem<?>>) holder).getItem().getSubject()).endsWith(subject)) {
                return (BaseMailMessagesAdapter.ItemViewHolder<?, ?>) holder;
            }
        }
        return null;
    }

    /** The main screen's list with these rows shown, each one long-pressed into the selection. */
    private static MailsFragment selectRows(SlideStackActivity main, final String... subjects) throws Exception {
        final MailsFragment list = mailList(main);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String subject : subjects) {
                    if (row(list, subject) == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        for (String subject : subjects) {
            BaseMailMessagesAdapter.ItemViewHolder<?, ?> row = row(list, subject);
            row.onLongClick(row.itemView);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isEditMode());
        return list;
    }

    // B6: edit mode with two threads, "move" in the toolbar, the folder picked in the dialog
    @Test
    public void threadsSelectedInEditModeMoveToThePickedFolder() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        selectRows(main, "Weekly report", "Welcome");
        assertTrue(shadowOf(main).clickMenuItem(R.id.toolbar_thread_action_move));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FOLDER_SELECTION_DIALOG");
        assertNotNull(picker);
        final ListView folders = find(picker.getDialog().getWindow().getDecorView(), ListView.class, null);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return folders.getCount() > 0;
            }
        });
        int work = -1;
        for (int i = 0; i < folders.getCount(); i++) {
            Object item = folders.getItemAtPosition(i);
            if (item instanceof MailBoxFolder && "Work".equals(((MailBoxFolder) item).getName())) {
                work = i;
            }
        }
        assertTrue(work >= 0);
        folders.performItemClick(null, work, work);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                runStartedJobs();
                return mServer.getSubjects(LOGIN, 1).size() == 4;
            }
        });
        assertTrue(mServer.getSubjects(LOGIN, 0).isEmpty());
    }

    // B6: a thread's "spam" quick action in the list: the thread leaves the list and the server's
    // inbox and lands in its Spam folder
    @Test
    public void threadMarkedAsSpamFromTheListLandsInSpam() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsFragment list = mailList(main);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(list, "Weekly report") != null && row(list, "Welcome") != null;
            }
        });
        list.getClickFactory().createSpamListener((Comparable<?>) row(list, "Weekly report").getItem().getId()).onClick(null);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                runStartedJobs();
                return mServer.getSubjects(LOGIN, 950).equals(Collections.singletonList("Weekly report"));
            }
        });
        assertEquals(Arrays.asList("Re: Welcome", "Welcome"), mServer.getSubjects(LOGIN, 0));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(list, "Weekly report") == null && row(list, "Welcome") != null;
            }
        });
    }

    // a spam the server never got (it was down) keeps its local mark, and the next refresh of
    // the list sends it: the thread lands in Spam and does not come back to the list
    @Test
    public void spamMadeWithTheServerDownIsSentOnTheNextRefresh() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsFragment list = mailList(main);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(list, "Weekly report") != null;
            }
        });
        int port = mServer.getPort();
        mServer.stop();
        list.getClickFactory().createSpamListener((Comparable<?>) row(list, "Weekly report").getItem().getId()).onClick(null);
        // the offline sync the spam asked for has run (a pass after the one that started it) and failed
        final boolean[] synced = new boolean[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean ended = synced[0] && RequestArbitor.from(mApp).hasNoActiveRequests();
                synced[0] |= runStartedJobs();
                return ended && row(list, "Weekly report") == null;
            }
        });
        mServer.start(port);
        assertEquals(Collections.emptyList(), mServer.getSubjects(LOGIN, 950));
        list.loadFolderData();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                runStartedJobs();
                return mServer.getSubjects(LOGIN, 950).equals(Collections.singletonList("Weekly report"))
                        && RequestArbitor.from(mApp).hasNoActiveRequests();
            }
        });
        assertTrue(row(list, "Weekly report") == null && row(list, "Welcome") != null);
    }

    private static List<String> entries(StrategyPositionConverter converter) {
        List<String> entries = new ArrayList<>();
        try {
            for (int i = 0; ; i++) {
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
        final List<String> ids = new ArrayList<>(Arrays.asList("b", "a"));
        RecyclerView.Adapter rows = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
                return ids.get(position);
            }
        });
        ids.add(0, "c");
        rows.notifyDataSetChanged();
        assertEquals(Arrays.asList("c@0", "b@1", "a@2"), entries(converter));
    }

}

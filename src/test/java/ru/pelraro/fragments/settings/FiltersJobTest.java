package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.clickRow;
import static ru.pelraro.JobTestSupport.openMainScreen;
import static ru.pelraro.JobTestSupport.openSettings;
import static ru.pelraro.JobTestSupport.refreshAccountNow;
import static ru.pelraro.JobTestSupport.runLooperFor;
import static ru.pelraro.JobTestSupport.useAccount;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.fragments.mailbox.NewFilterFragment;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.ui.FilterActivity;
import ru.pelraro.ui.RequestCode;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.AppAlertDialog;
import unnamed.EditFilterFragment;
import unnamed.FolderSelectDialog;

/**
 * The filters of an HTTP account are listed from the mail API stand-in; a filter added through
 * FilterActivity is saved on the server and then listed; a filter edited from the list is listed
 * and kept as edited; a sender picked from the address book is saved; a filter deleted from the
 * list is gone from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FiltersJobTest {

    /**
     * The account every test works on; the account_name extra and getFilters both look filters up
     * by this name.
     */
    private static final String LOGIN = "user@example.test";

    /**
     * A new server for each test, stopped in tearDown.
     */
    private MailApiServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new MailApiServer();
        mApp = RuntimeEnvironment.getApplication();
        // Called before the account is added and refreshed, so both steps run with this server
        // already in place.
        useApiServer(mApp, mServer);
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret1");
        addAccount(mApp, profile, "type", "DEFAULT");
        refreshAccountNow(mApp, profile);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Puts every From value of every listed filter into one list, in row order. A filter with two
     * senders gives two entries, and a filter with none gives none. The result stays empty until
     * the adapter has rows.
     */
    private static List<String> listedSenders(Activity settings) {
        ListAdapter adapter = ((ListView) settings.findViewById(R.id.listView)).getAdapter();
        List<String> senders = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            for (FilterCondition from : ((Filter) adapter.getItem(i)).getFrom()) {
                senders.add(from.getValue());
            }
        }
        return senders;
    }

    /**
     * Opens the list for LOGIN and returns only once at least one sender is listed, so callers see
     * the loaded filters and not the empty list shown before loading.
     */
    private static FiltersSettingsActivity openList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FiltersSettingsActivity.class);
        intent.putExtra("account_name", LOGIN);
        final FiltersSettingsActivity settings = Robolectric.buildActivity(FiltersSettingsActivity.class, intent).setup().get();
        await(() -> !listedSenders(settings).isEmpty());
        return settings;
    }

    @Test
    public void addedFilterIsSavedAndListed() throws Exception {
        FiltersSettingsActivity settings = openList();
        // Only the filter set up on the server is listed before anything is added.
        assertEquals(Collections.singletonList("news@example.test"), listedSenders(settings));

        Toolbar toolbar = (Toolbar) settings.findViewById(R.id.toolbar);
        // The new-filter action starts an intent with the action_add_filter action but no
        // component, so setClass below aims it at FilterActivity so that it can be built.
        toolbar.getMenu().performIdentifierAction(R.id.toolbar_action_new_filter, 0);
        Intent add = shadowOf(settings).getNextStartedActivity();
        assertNotNull(add);
        assertEquals(settings.getString(R.string.action_add_filter), add.getAction());
        add.setClass(mApp, FilterActivity.class);
        // Gives the form a sender, as a pick from the address book would.
        add.putExtra("from_emails", new String[]{"boss@example.test"});
        final FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, add).setup().get();
        NewFilterFragment form = (NewFilterFragment) filter.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The answer of the folder picker.
        form.onRequestResult(RequestCode.MOVE_TO_FOLDER, Activity.RESULT_OK,
                new Intent().putExtra("folder_id", 1L).putExtra("folder_name", "Work"));
        // Saving finishes the activity, so isFinishing becoming true marks the save as done.
        shadowOf(filter).clickMenuItem(R.id.toolbar_action_save_filter);
        await(() -> filter.isFinishing());

        // A new list activity loads the filters again, so the new sender shows only if it was kept
        // after the save.
        final FiltersSettingsActivity again = openList();
        await(() -> listedSenders(again).contains("boss@example.test"));
    }

    // With another account current, the folder picker of a new filter lists the folders of the filter's account only
    @Test
    public void folderPickerListsTheFoldersOfTheFilterAccount() throws Exception {
        // the other account's mailbox, shown once, has its folders loaded
        final CommonDataManager friend = useAccount(mApp, new MailboxProfile("friend@example.test", "secret2"), "type", "DEFAULT");
        // With friend current, showing the main screen loads friend's folders into the cache.
        // Waiting for friend's inbox and for no active requests ensures those folders exist before
        // the picker opens, so a picker mixing accounts would show them.
        openMainScreen();
        await(() -> friend.getCache().getFoldersCache().get(MailBoxFolder.FOLDER_ID_INBOX, "friend@example.test") != null
                && RequestArbitor.from(mApp).hasNoActiveRequests());
        // The filter is opened for LOGIN while friend is still the current account.
        Intent add = new Intent(mApp.getString(R.string.action_add_filter)).putExtra("account_name", LOGIN);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, add.setClass(mApp, FilterActivity.class)).setup().get();
        filter.findViewById(R.id.moveTo).performClick();
        // The picker is shown through a fragment transaction; until it is executed,
        // findFragmentByTag finds nothing.
        filter.getSupportFragmentManager().executePendingTransactions();
        final FolderSelectDialog picker = (FolderSelectDialog) filter.getSupportFragmentManager().findFragmentByTag("FOLDER_SELECTION_DIALOG");
        // as the picker opens, and once the account's folders have come
        assertTrue(listsOnlyFoldersOf(picker, LOGIN));
        // The first check can pass on an empty adapter, so it is repeated once LOGIN's folders
        // have arrived.
        await(() -> picker.getAdapter().getCount() > 0);
        assertTrue(listsOnlyFoldersOf(picker, LOGIN));
    }

    /**
     * Returns false at the first folder of another account; with no folders at all it returns
     * true.
     */
    private static boolean listsOnlyFoldersOf(FolderSelectDialog picker, String account) {
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            if (!account.equals(picker.getAdapter().getFolder(i).getAccountName())) {
                return false;
            }
        }
        return true;
    }

    /** The listed filter of this sender, or null. */
    private static Filter listed(Activity list, String sender) {
        // Returns the first filter, in row order, whose From values include the sender. Returns
        // null when no row matches, including when the list is empty.
        ListAdapter adapter = ((ListView) list.findViewById(R.id.listView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            for (FilterCondition from : ((Filter) adapter.getItem(i)).getFrom()) {
                if (sender.equals(from.getValue())) {
                    return (Filter) adapter.getItem(i);
                }
            }
        }
        return null;
    }

    @Test
    public void editedFilterIsListedAsEdited() throws Exception {
        // The filters row of the settings, the list of the current account.
        Intent open = clickRow(openSettings(), "filters");
        // Kept as a controller so the list can be paused and resumed around the edit.
        final ActivityController<FiltersSettingsActivity> list = Robolectric.buildActivity(FiltersSettingsActivity.class, open).setup();
        await(() -> listed(list.get(), "news@example.test") != null);
        // Starting state: folder 1 and not marked read. The edit below changes these to folder 2
        // and read.
        assertEquals(1L, listed(list.get(), "news@example.test").getDestFolder());
        assertFalse(listed(list.get(), "news@example.test").isRead());

        ListView rows = (ListView) list.get().findViewById(R.id.listView);
        // getView builds the first row; its child at index 1 starts the edit intent checked below,
        // and the child at index 2 deletes.
        LinearLayout row = (LinearLayout) rows.getAdapter().getView(0, null, rows);
        row.getChildAt(1).performClick();
        Intent edit = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(list.get().getString(R.string.action_edit_filter), edit.getAction());
        // Pausing here lets the later resume act as a return from the edit screen.
        list.pause();
        edit.setClass(mApp, FilterActivity.class);
        final FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, edit).setup().get();
        final EditFilterFragment form = (EditFilterFragment) filter.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Waits until the form shows the filter's folder "Work", so the changes below are made on
        // the loaded filter.
        await(() -> "Work".contentEquals(form.getFolderView().getText()));
        // Another target folder, as the folder picker answers, and mark as read.
        form.onRequestResult(RequestCode.MOVE_TO_FOLDER, Activity.RESULT_OK,
                new Intent().putExtra("folder_id", 2L).putExtra("folder_name", "Private"));
        // Flips mark-as-read from the false asserted above to true.
        form.getMarkAsReadBox().performClick();
        shadowOf(filter).clickMenuItem(R.id.toolbar_action_save_filter);
        await(() -> filter.isFinishing());

        // Back on the list, which asks the server again.
        list.resume();
        // Both changed values must show on the same listed filter before the test goes on.
        await(() -> listed(list.get(), "news@example.test").getDestFolder() == 2L
                && listed(list.get(), "news@example.test").isRead());
        await(() -> RequestArbitor.from(mApp).hasNoActiveRequests());
        // After the requests settle, reads the data manager's copy for LOGIN. Index 0 is the only
        // filter.
        Filter kept = CommonDataManager.from(mApp).getFilters(LOGIN).get(0);
        assertEquals(2L, kept.getDestFolder());
        assertTrue(kept.isRead());
    }

    @Test
    public void deletedFilterIsGoneFromTheServer() throws Exception {
        // An error no one catches in a background task ends the app on a device.
        final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
        // Kept so that the finally block can put it back and later tests run with the usual
        // handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Errors not caught on any thread are recorded instead of ending the run, so the test can
        // assert there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        try {
            deleteFilterFromTheList();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Checked after the handler is restored. An error thrown during the deletion fails the
        // test here even if every step inside passed.
        assertEquals(Collections.emptyList(), uncaught);
    }

    private void deleteFilterFromTheList() throws Exception {
        // The filters row of the settings; the row's delete button, confirmed in its dialog.
        Intent open = clickRow(openSettings(), "filters");
        final ActivityController<FiltersSettingsActivity> list = Robolectric.buildActivity(FiltersSettingsActivity.class, open).setup();
        await(() -> listed(list.get(), "news@example.test") != null);
        ListView rows = (ListView) list.get().findViewById(R.id.listView);
        LinearLayout row = (LinearLayout) rows.getAdapter().getView(0, null, rows);
        // The delete button asks for confirmation in a dialog first; its positive button confirms.
        row.getChildAt(2).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AppAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success toast appears once the delete request has ended.
        await(() -> mApp.getString(R.string.delete_filter_status_ok).equals(ShadowToast.getTextOfLatestToast()));
        await(() -> listed(list.get(), "news@example.test") == null && RequestArbitor.from(mApp).hasNoActiveRequests());

        // Asked again, the server has no filter left.
        list.pause();
        list.resume();
        runLooperFor(500);
        await(() -> RequestArbitor.from(mApp).hasNoActiveRequests());
        // An empty list for LOGIN after the reload means no filter was returned for the account.
        assertTrue(CommonDataManager.from(mApp).getFilters(LOGIN).isEmpty());
        assertNull(listed(list.get(), "news@example.test"));
    }
}

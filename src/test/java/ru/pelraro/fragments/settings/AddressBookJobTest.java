package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.refreshAccountNow;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.fragments.mailbox.NewFilterFragment;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.ContactsProvider;
import ru.pelraro.sync.MergeContacsLocal;
import ru.pelraro.sync.SyncService;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.FilterActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.ContactsFragment;
import unnamed.SyncAdapter;

/**
 * The address book screen asks for a sync of the app's contacts; the sync brings the contacts
 * the mail API stand-in holds, the screen lists them, and a picked one goes back as the result.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookJobTest {

    private static final String LOGIN = "user@example.test";

    private MailApiServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new MailApiServer();
        mApp = RuntimeEnvironment.getApplication();
        useApiServer(mApp, mServer, "avatar");
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret1");
        addAccount(mApp, profile, "type", "DEFAULT");
        refreshAccountNow(mApp, profile);
        // Both caches outlive a test: the screen's last list and the sync service's adapter.
        ReflectionHelpers.setStaticField(ContactsFragment.class, "contacts", null);
        ReflectionHelpers.setStaticField(SyncService.class, "syncAdapter", null);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Collects, depth-first, the text of every TextView under the view, including subclasses such
     * as buttons; a view that is neither a TextView nor a group contributes nothing.
     */
    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The rows of the list, bound as the screen binds them. */
    private static List<RecyclerView.ViewHolder> rows(RecyclerView list) {
        // Every call creates and binds a fresh holder for each position, so the rows do not depend
        // on what the RecyclerView itself has laid out or recycled.
        RecyclerView.Adapter adapter = list.getAdapter();
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder);
        }
        return rows;
    }

    /**
     * Returns the first row whose shown texts include exactly this string; a mere substring does
     * not match, and null means no such row.
     */
    private static RecyclerView.ViewHolder rowShowing(RecyclerView list, String text) {
        for (RecyclerView.ViewHolder row : rows(list)) {
            if (shownTexts(row.itemView).contains(text)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void syncedContactsAreListedAndPicked() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        final AddressBookActivity screen = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
        // Before any sync has run, the address book must not yet show the server's contacts.
        assertTrue(rowShowing(list, "boss@example.test") == null);

        // The system runs the sync the screen asked for through the app's sync service.
        Account account = new Account(LOGIN, "tormail.pelraro.ru");
        // Robolectric does not run syncs itself; it only records requests, and a count above zero
        // proves the screen asked for one for this account and the contacts authority.
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(account, ContactsProvider.CONTACTS_AUTHORITY);
        assertTrue(sync != null && sync.syncRequests > 0);
        Robolectric.setupService(SyncService.class);
        // setUp nulled this field, so a non-null value here can only come from the service set up
        // on the line above, not from an earlier test.
        SyncAdapter adapter = ReflectionHelpers.getStaticField(SyncService.class, "syncAdapter");
        // The extras the screen sent are passed through unchanged; the provider client is null and
        // the SyncResult is discarded.
        adapter.onPerformSync(account, sync.syncExtras, ContactsProvider.CONTACTS_AUTHORITY, null, new SyncResult());

        // The sync's results reach the list asynchronously, so both contacts are awaited before
        // any row is clicked.
        await(() -> rowShowing(list, "boss@example.test") != null && rowShowing(list, "friend@example.test") != null);
        rowShowing(list, "boss@example.test").itemView.performClick();
        // No wait is used, so the row click must finish the screen synchronously.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent picked = shadowOf(screen).getResultIntent();
        assertEquals("boss@example.test", picked.getStringExtra("contact_email"));
        assertEquals("Boss", picked.getStringExtra("contact_display_name"));
    }

    // For an IMAP account, whose server keeps no address book: the screen does not stay loading
    @Test
    public void screenOfAnImapAccountDoesNotStayLoading() throws Exception {
        // This second account uses IMAP transport; the screen must not keep showing its loading
        // dialog for it.
        MailboxProfile imap = new MailboxProfile("imap@example.test", "secret1").switchTransport(MailboxProfile.TransportType.IMAP);
        addAccount(mApp, imap, "type", "DEFAULT", "transport_type", "IMAP");
        refreshAccountNow(mApp, imap);
        Robolectric.buildActivity(AddressBookActivity.class).setup();
        // The most recent dialog is checked right after setup, with no wait, so loading must
        // already be over.
        assertFalse("the loading dialog stays", ShadowDialog.getLatestDialog().isShowing());
    }

    // From a new filter: the add button of its From field opens the address book for a result,
    // and the contact picked there lands in the field
    @Test
    public void contactPickedForANewFilterLandsInItsFromField() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        // the address book as the contacts sync leaves it
        new MergeContacsLocal(mApp, LOGIN, Collections.singletonList(
                new Contact("boss@example.test", "Boss", "", null, 1, LOGIN))).mergeContacts();
        Intent open = new Intent(mApp, FiltersSettingsActivity.class).putExtra("account_name", LOGIN);
        FiltersSettingsActivity filters = Robolectric.buildActivity(FiltersSettingsActivity.class, open).setup().get();
        ((Toolbar) filters.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_action_new_filter, 0);
        // The started intent is only redirected to FilterActivity so that Robolectric can build
        // it; its extras are kept as the list set them.
        Intent add = shadowOf(filters).getNextStartedActivity().setClass(mApp, FilterActivity.class);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, add).setup().get();
        NewFilterFragment form = (NewFilterFragment) filter.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        form.getFromView().findViewById(R.id.users_icon).performClick();
        // The request code travels with this record and is handed back through receiveResult
        // below, so the form can tell which of its requests the answer belongs to.
        ShadowActivity.IntentForResult pick = shadowOf(filter).getNextStartedActivityForResult();
        AddressBookActivity screen = Robolectric.buildActivity(AddressBookActivity.class, new Intent(pick.intent)).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
        await(() -> rowShowing(list, "boss@example.test") != null);
        rowShowing(list, "boss@example.test").itemView.performClick();
        // Delivers the address book's code and result intent to the filter screen as the system
        // would after it finished.
        shadowOf(filter).receiveResult(pick.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(Collections.singletonList("boss@example.test"), form.getFromView().getEmails());
    }
}

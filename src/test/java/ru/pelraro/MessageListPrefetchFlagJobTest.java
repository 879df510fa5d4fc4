/*
 * Robolectric tests of the message list in MailsFragment, driven through SlideStackActivity with
 * live local servers behind it. openInbox points the app at a fresh MailApiServer and registers an
 * HTTP account. It then waits until both expected thread rows are bound and RequestArbitor has no
 * requests in flight, and the prefetch and thread-flag tests start from that point. The IMAP flag
 * test builds its own activity over GreenMail and reads the flag back from the server through
 * flaggedOnServer. tearDown waits out outstanding requests before stopping whichever server ran,
 * then clears the shared ConnectionClassManager samples and the static sync adapter so nothing
 * leaks into the next test.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.find;
import static ru.pelraro.JobTestSupport.imap;
import static ru.pelraro.JobTestSupport.row;
import static ru.pelraro.JobTestSupport.runStartedJobs;
import static ru.pelraro.JobTestSupport.startGreenMail;
import static ru.pelraro.JobTestSupport.useAccount;
import static ru.pelraro.JobTestSupport.useApiServer;
import static ru.pelraro.JobTestSupport.useImapAccount;

import android.accounts.Account;
import android.app.Application;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.j256.ormlite.dao.Dao;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.prefetch.PrefetcherStateListener;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.sync.PrefetcherSyncService;
import ru.pelraro.ui.SlideStackActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.MailsFragment;
import unnamed.PrefetcherSyncAdapter;

/**
 * The message list from the main screen. On an HTTP account (the mail API stand-in) the first
 * frame that shows rows has the prefetch sync adapter load their bodies. The edit mode's flag
 * and unflag items do what their titles say, on a thread of that account and on a message of an
 * IMAP account (GreenMail on the ports assets/providers.json gives example.test).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListPrefetchFlagJobTest {

    /**
     * Login of the HTTP account that openInbox registers with the password "secret1"; it is also
     * the name of the system Account whose sync status the prefetch test reads.
     */
    private static final String LOGIN = "user@example.test";

    /**
     * Credentials of the IMAP account: startGreenMail creates the mailbox with them and
     * flaggedOnServer logs in with the same pair, so the two must stay equal.
     */
    private static final String IMAP_LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";

    private Application mApp;
    /**
     * Set only by openInbox, so tearDown stops it only in tests that used the HTTP account.
     */
    private MailApiServer mServer;
    /**
     * Set only by the IMAP test; it stays null otherwise, which tearDown checks before stopping
     * it.
     */
    private GreenMail mGreenMail;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for in-flight requests first, so no request is still talking to a server that is
        // about to be stopped.
        await(() -> RequestArbitor.from(mApp).hasNoActiveRequests());
        if (mServer != null) {
            mServer.stop();
        }
        if (mGreenMail != null) {
            mGreenMail.stop();
        }
        // ConnectionClassManager is a process-wide singleton, so the bandwidth samples the
        // prefetch test adds would otherwise carry into later tests.
        ConnectionClassManager.getInstance().reset();
        // PrefetcherSyncService keeps its adapter in a static field that setupService fills;
        // clearing it makes each test get an adapter created for its own application.
        ReflectionHelpers.setStaticField(PrefetcherSyncService.class, "syncAdapter", null);
    }

    private MailsFragment openInbox() throws Exception {
        mServer = new MailApiServer();
        // The server is put in use before the account is added, so the account's first loads go to
        // it.
        useApiServer(mApp, mServer);
        useAccount(mApp, new MailboxProfile(LOGIN, "secret1"), "type", Authenticator.Type.DEFAULT.toString());
        // setup() takes the activity through create, start, resume and visible, so the fragment is
        // attached and starts loading the list.
        SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsFragment fragment = find(activity, MailsFragment.class);
        // Bound rows alone are not enough: the list load may still hold requests, and the tests
        // that follow count database rows and act on threads that such requests could still
        // change.
        await(() -> row(fragment, "Re: Welcome") != null && row(fragment, "Weekly report") != null
                && RequestArbitor.from(mApp).hasNoActiveRequests());
        return fragment;
    }

    @Test
    public void rowsOnScreenHaveTheirBodiesPrefetched() throws Exception {
        MailsFragment fragment = openInbox();
        // a fast connection, as the connection class library measures it from finished downloads
        for (int i = 0; i < 10; i++) {
            // Ten samples of 1,000,000 bytes over 100 ms each. Repeating them makes the averaged
            // bandwidth settle on that high rate rather than resting on a single sample.
            ConnectionClassManager.getInstance().addBandwidth(1000000, 100);
        }
        final Dao<MailMessageContent, ?> contents = ((SqliteHelper) MailContentProvider
                .getDataBaseHelper(mApp, "tormail.mail.ru.content")).getDao(MailMessageContent.class);
        // The content table starts empty, so the final count of 2 can only come from the prefetch.
        assertEquals(0, contents.countOf());

        // the first frame that shows rows asks the prefetcher for them
        RecyclerView list = fragment.getRecyclerView();
        // Robolectric draws nothing by itself, so the list is drawn once into an off-screen
        // bitmap. The +1 keeps createBitmap from being given a zero width or height, which it
        // rejects.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth() + 1, list.getHeight() + 1, Bitmap.Config.ARGB_8888)));
        // Same name and account type as the account openInbox registered; ShadowContentResolver
        // keys sync status by account and authority.
        final Account account = new Account(LOGIN, Authenticator.ACCOUNT_TYPE);
        await(() -> {
            ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(account, "tormail.mail.ru.content");
            // Waits for a sync request whose extras carry the snippets-prefetch event, not just
            // any sync on the authority.
            return sync != null && sync.syncExtras.getInt(PrefetcherStateListener.EXTRA_EVENT_TYPE_KEY)
                    == PrefetcherStateListener.PrefetcherEvent.SNIPPETS_PREFETCH.getValue();
        });
        // The extras of that request are handed unchanged to the adapter below, as the system
        // would hand them.
        Bundle extras = ShadowContentResolver.getStatus(account, "tormail.mail.ru.content").syncExtras;

        // the system runs that sync through the app's prefetch sync service
        Robolectric.setupService(PrefetcherSyncService.class);
        // Read only after setupService, because creating the service is what fills the static
        // field.
        PrefetcherSyncAdapter adapter = ReflectionHelpers.getStaticField(PrefetcherSyncService.class, "syncAdapter");
        // Runs the sync directly on the test thread, with no content provider client and a fresh
        // SyncResult.
        adapter.onPerformSync(account, extras, "tormail.mail.ru.content", null, new SyncResult());
        // the two rows shown: the threads "Re: Welcome" and "Weekly report"
        await(() -> contents.countOf() == 2);
    }

    @Test
    public void editModeFlagsTheSelectedThread() throws Exception {
        MailsFragment fragment = openInbox();
        // A long click on the row's content view enters edit mode with that thread selected.
        row(fragment, "Re: Welcome").contentView.performLongClick();
        await(() -> fragment.isEditMode());
        Toolbar toolbar = (Toolbar) fragment.getActivity().findViewById(R.id.toolbar);
        // The title is checked before the item is invoked, so a menu offering the opposite action
        // fails here rather than in the later wait.
        assertEquals("Flag", toolbar.getMenu().findItem(R.id.toolbar_thread_action_flag).getTitle().toString());
        // performIdentifierAction returns true only when the item was found and handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.toolbar_thread_action_flag, 0));
        final Dao<MailThreadRepresentation, ?> threads = ((SqliteHelper) MailContentProvider
                .getDataBaseHelper(mApp, "tormail.mail.ru.content")).getDao(MailThreadRepresentation.class);
        // queryForEq returns every row with that subject, and the first is taken as the thread.
        // The wait ends once the thread's flagged count reaches 1.
        await(() -> threads.queryForEq("subject", "Re: Welcome").get(0).getFlaggedCount() == 1);
    }

    /** The flag of bob's only inbox message on GreenMail. */
    private boolean flaggedOnServer() throws Exception {
        // Opens a new IMAP session on every call, so each check reads the server's current flags
        // instead of a folder opened earlier.
        Store store = imap(IMAP_LOGIN, PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        // Read-only access is enough to read flags.
        inbox.open(Folder.READ_ONLY);
        // JavaMail numbers messages from 1; the inbox holds only the message this test sent.
        boolean flagged = inbox.getMessage(1).isSet(Flags.Flag.FLAGGED);
        store.close();
        return flagged;
    }

    @Test
    public void editModeFlagsThenUnflagsTheSelectedMessage() throws Exception {
        mGreenMail = startGreenMail(IMAP_LOGIN, PASSWORD, "Drafts", "Sent", "Spam", "Trash");
        // Delivered over GreenMail's SMTP setup before the account is added, so the account's
        // first sync already finds the message.
        GreenMailUtil.sendTextEmail(IMAP_LOGIN, "alice@example.test", "Lunch", "At noon?", mGreenMail.getSmtp().getServerSetup());
        useImapAccount(mApp, IMAP_LOGIN, PASSWORD);
        SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        MailsFragment fragment = find(activity, MailsFragment.class);
        await(() -> row(fragment, "Lunch") != null);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        // an unflagged message is selected: the toolbar offers "Flag", which flags it
        row(fragment, "Lunch").contentView.performLongClick();
        await(() -> fragment.isEditMode());
        // The menu holds only one of the two actions at a time; for an unflagged selection, Unflag
        // must be absent.
        assertNull(toolbar.getMenu().findItem(R.id.toolbar_action_unflag));
        assertEquals("Flag", toolbar.getMenu().findItem(R.id.toolbar_action_flag).getTitle().toString());
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.toolbar_action_flag, 0));
        // The flag change runs as a job the app only starts, so every pass runs the started jobs
        // before checking the server. The wait also covers idle requests, so the next long click
        // sees a row already updated.
        await(() -> {
            runStartedJobs(mApp);
            return flaggedOnServer() && RequestArbitor.from(mApp).hasNoActiveRequests();
        });

        // a flagged one: "Unflag", which unflags it
        row(fragment, "Lunch").contentView.performLongClick();
        await(() -> fragment.isEditMode());
        assertNull(toolbar.getMenu().findItem(R.id.toolbar_action_flag));
        assertEquals("Unflag", toolbar.getMenu().findItem(R.id.toolbar_action_unflag).getTitle().toString());
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.toolbar_action_unflag, 0));
        await(() -> {
            // Same pattern as the flag step: the unflag job runs only when runStartedJobs picks it
            // up.
            runStartedJobs(mApp);
            return !flaggedOnServer();
        });
    }
}

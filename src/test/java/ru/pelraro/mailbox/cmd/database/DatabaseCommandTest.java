/*
 * Robolectric tests that run the app's database commands against its content provider and then
 * read the rows back to check what the commands changed. Each test gets the application context,
 * seeds rows through the provider's DAOs, and then either calls a command's execute() directly or
 * submits a request to CommonDataManager and polls with await until the effect shows up. The
 * helpers stored, inbox and representation read or create rows for the single LOGIN account. The
 * tests keep no shared fields, and every query in them is scoped by id or account.
 */
package ru.pelraro.mailbox.cmd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.JobTestSupport.await;

import android.accounts.AccountManager;
import android.content.Context;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.JobTestSupport;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkGroupPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.RollbackPushFiltersDbCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

import unnamed.SqlTableInfo;
import unnamed.SqlTableRegistry;
import unnamed.UndoListener;
import unnamed.Undoable;

/**
 * The base of the database commands (unnamed.CommandStatusUtils) on the app's own database: the
 * undo snapshot a changing command saves, and a failed request coming back in the response.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseCommandTest {

    /**
     * Account name used for every seeded row and by the inbox query, so the helpers only find rows
     * that a test created under it.
     */
    private static final String LOGIN = "user@example.test";

    /**
     * Looks up a message by its _id; queryForFirst returns null when no row matches, so callers
     * that read a field from the result expect the row to exist.
     */
    private static MailMessage stored(Context context, String id) throws SQLException {
        return MailContentProvider.getMailsDao(context).queryBuilder().where().eq("_id", id).queryForFirst();
    }

    /**
     * Filters on both the inbox id and the account, because the inbox folder id alone would also
     * match other accounts' inbox rows; the profile-clearing test relies on this returning null
     * once the account's data is gone.
     */
    private static MailBoxFolder inbox(Context context) throws SQLException {
        return MailContentProvider.getDao(context, MailBoxFolder.class).queryBuilder().where()
                .eq("_id", MailBoxFolder.FOLDER_ID_INBOX).and().eq("account", LOGIN).queryForFirst();
    }

    @Test
    public void markingReadSavesTheOldValuesAndUndoWritesThemBack() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final CommonDataManager dataManager = CommonDataManager.from(context);
        // the app's start lists the accounts on another thread, and Robolectric's account manager
        // lists the account that the refresh below adds before its user data is in
        await(() -> dataManager.isInitialized());
        // Registering an IMAP profile through RefreshAccounts is what puts the account into the
        // data manager; submitRequest runs asynchronously, so the next line polls until getAccount
        // finds it.
        dataManager.submitRequest(new RefreshAccounts(context, Collections.singletonList(
                new MailboxProfile(LOGIN, "secret").switchTransport(MailboxProfile.TransportType.IMAP))));
        await(() -> dataManager.getAccount(LOGIN) != null);
        // The folder starts with one message and one unread, so the test can watch the unread
        // counter go from 1 to 0 on read and back to 1 on undo.
        MailBoxFolder folder = new MailBoxFolder("Inbox", MailBoxFolder.FOLDER_ID_INBOX);
        folder.setAccountName(LOGIN);
        folder.setMessagesCount(1);
        folder.setUnreadCount(1);
        dataManager.submitRequest(new MergeFolders(context,
                new MergeChunkToDb.MergeChunkParams<>(Collections.singletonList(folder), LOGIN)));
        // Waits for the merged folder to reach the data manager's folder cache, not just the
        // table, before the message is added and edited.
        await(() -> dataManager.getCache().getFoldersCache().get(MailBoxFolder.FOLDER_ID_INBOX, LOGIN) != null);
        MailMessage message = new MailMessage();
        message.setId("m1");
        message.setAccountName(LOGIN);
        message.setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        message.setMailThreadId("t1");
        message.setSubject("Hello");
        message.setUnread(true);
        // Written straight through the DAO as unread, which matches the folder's unread count of 1
        // set above.
        MailContentProvider.getMailsDao(context).create(message);
        // Makes LOGIN the current account before the mail manager is asked to edit its message.
        dataManager.setAccount(dataManager.getAccount(LOGIN));
        assertEquals(1, inbox(context).getUnreadMessagesCount());

        final AtomicBoolean prepared = new AtomicBoolean();
        // The edit marks m1 read and returns an Undoable; the test uses onUndoPrepared as the
        // signal that the change and its saved old values are in place, so it waits for the flag
        // before checking the row and the counter.
        Undoable undoable = dataManager.getMailManager().edit("m1").withUndoListener(new UndoListener() {
            @Override
            public void onUndoPrepared() {
                prepared.set(true);
            }

            @Override
            public void onUndoCancelled() {
            }
        }).read();
        await(() -> prepared.get());
        assertFalse(stored(context, "m1").isUnread());
        assertEquals(0, inbox(context).getUnreadMessagesCount());

        // Undo writes back the saved values: the message becomes unread again and the inbox count
        // returns to 1; the flag is polled because undo also completes asynchronously.
        undoable.undo();
        await(() -> stored(context, "m1").isUnread());
        assertEquals(1, inbox(context).getUnreadMessagesCount());
    }

    @Test
    public void aFailedRequestComesBackInTheResponse() {
        Context context = RuntimeEnvironment.getApplication();
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"1", "1"});
        SqlTableRegistry registry = new SqlTableRegistry();
        // One row with values for the columns id and unread, registered under the missing table
        // name.
        registry.addTable(new SqlTableInfo<>(MailMessage.class, "no_such_table", new String[]{"id", "unread"}, rows));

        AsyncDbHandler.CommonResponse<MailMessage, Object> response =
                new UndoDbCmd<MailMessage, Object>(context, MailMessage.class, registry).execute();

        assertTrue(response.isFailed());
        assertTrue(response.getError() instanceof SQLException);
    }

    /**
     * Reuses the thread row when it exists and creates it otherwise, but always adds a new
     * representation in the given folder with one message, the given last message id and the given
     * payload, so one thread can own several representations.
     */
    private static void representation(Context context, String threadId, long folderId, String last, String payload) throws SQLException {
        MailThread thread = MailContentProvider.getDao(context, MailThread.class).queryBuilder().where()
                .eq("_id", threadId).queryForFirst();
        if (thread == null) {
            thread = new MailThread();
            thread.setId(threadId);
            thread.setAccountName(LOGIN);
            MailContentProvider.getDao(context, MailThread.class).create(thread);
        }
        MailThreadRepresentation representation = new MailThreadRepresentation();
        representation.setMailThread(thread);
        representation.setFolderId(folderId);
        representation.setLastMessageId(last);
        representation.setMessagesCount(1);
        representation.setLocalChangesPayload(payload);
        MailContentProvider.getDao(context, MailThreadRepresentation.class).create(representation);
    }

    @Test
    public void aThreadMovedOntoItsOwnRepresentationKeepsThatRepresentationsPayload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long target = MailBoxFolder.FOLDER_ID_ARCHIVE;
        representation(context, "t0", target, "m0", "9;");
        representation(context, "t1", target, "m1", "7;");
        representation(context, "t1", MailBoxFolder.FOLDER_ID_INBOX, "m2", "");

        new MoveThreadsDbCmd(context, new MoveThreadsDbCmd.MoveParams(LOGIN, Collections.singletonList("t1"),
                MailBoxFolder.FOLDER_ID_INBOX, target)).execute();

        assertEquals("7;0;", MailContentProvider.getDao(context, MailThreadRepresentation.class).queryBuilder().where()
                .eq("folder_id", target).and().eq("last", "m2").queryForFirst().getLocalChangesPayload());
    }

    @Test
    public void aMovedThreadKeepsThePayloadIdsThatOnlyEndInTheTargetFoldersId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        representation(context, "t1", MailBoxFolder.FOLDER_ID_INBOX, "m1", "13;");

        new MoveThreadsDbCmd(context, new MoveThreadsDbCmd.MoveParams(LOGIN, Collections.singletonList("t1"),
                MailBoxFolder.FOLDER_ID_INBOX, 3L)).execute();

        assertEquals("13;0;", MailContentProvider.getDao(context, MailThreadRepresentation.class).queryBuilder().where()
                .eq("last", "m1").queryForFirst().getLocalChangesPayload());
    }

    @Test
    public void rollingBackAGroupClickGivesItsItemsTheirStateBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PushGroupFilterEntity group = new PushGroupFilterEntity(PushFilter.Type.SOCIAL, true);
        MailContentProvider.getDao(context, PushGroupFilterEntity.class).create(group);
        PushFilterEntity item = new PushFilterEntity(1000L, PushFilter.Type.SOCIAL, LOGIN, false);
        MailContentProvider.getDao(context, PushFilterEntity.class).create(item);

        new MarkGroupPushFilterDbCommand(context, new MarkPushFilterDbCommand.MarkParams(group, false)).execute();
        assertTrue(MailContentProvider.getDao(context, PushFilterEntity.class).queryForSameId(item).getState());
        new RollbackPushFiltersDbCommand<>(context).execute();

        assertFalse(MailContentProvider.getDao(context, PushFilterEntity.class).queryForSameId(item).getState());
    }

    @Test
    public void loadingAPageOfAFolderGivesItsMessages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MailMessage message = new MailMessage();
        message.setId("m1");
        message.setAccountName(LOGIN);
        message.setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        MailContentProvider.getMailsDao(context).create(message);

        // Asks for the inbox page starting at offset 0 with up to 60 messages; a message stored
        // with only its id, account and folder is enough to appear in the result.
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response = new LoadMails(context, new LoadMailsParams<>(
                new BaseMailboxContext(new MailboxProfile(LOGIN, "secret")), MailBoxFolder.FOLDER_ID_INBOX, 0, 60)).execute();

        assertEquals("m1", response.getList().get(0).getId());
    }

    @Test
    public void mergingSearchResultsGivesAResult() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MailMessage message = new MailMessage();
        message.setId("m1");
        message.setAccountName(LOGIN);

        // The merged message has no folder set, and the response's object must still be a
        // MergeSearchResult.
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response = new MergeSearchMails(context,
                new MergeChunkToDb.MergeChunkParams<>(Collections.singletonList(message), LOGIN)).execute();

        assertTrue(response.getObj() instanceof MergeSearchMails.MergeSearchResult);
    }

    @Test
    public void clearingAProfileRemovesItsAccountAndItsData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        MailContentProvider.getDao(context, MailboxProfile.class).create(profile);
        MailBoxFolder folder = new MailBoxFolder("Inbox", MailBoxFolder.FOLDER_ID_INBOX);
        folder.setAccountName(LOGIN);
        MailContentProvider.getDao(context, MailBoxFolder.class).create(folder);

        // The account is added to the Android account manager and its removal future is handed to
        // the command together with the stored profile. Success is Boolean.TRUE, and both the
        // account's inbox folder row and its profile row are gone.
        AsyncDbHandler.CommonResponse<MailboxProfile, String> response = new ClearProfileCommand(context, profile,
                AccountManager.get(context).removeAccount(JobTestSupport.addAccount(context, profile), null, null)).execute();

        assertEquals(Boolean.TRUE, response.getObj());
        assertNull(inbox(context));
        assertNull(MailContentProvider.getDao(context, MailboxProfile.class).queryForId(LOGIN));
    }

    @Test
    public void countingChangedThreadsCountsTheAccountsRepresentationsWithChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        representation(context, "t1", MailBoxFolder.FOLDER_ID_INBOX, "m1", "");
        representation(context, "t2", MailBoxFolder.FOLDER_ID_INBOX, "m2", "");
        // The changes column is set with raw SQL on the representation whose last message is m1
        // only, so exactly one of the account's two representations counts as changed.
        MailContentProvider.getDao(context, MailThreadRepresentation.class)
                .updateRaw("UPDATE mail_thread_representation SET changes = 1 WHERE last = 'm1'");

        assertEquals(1, new CountLocalChangedThreadsDbCmd(context,
                new CountLocalChangedThreadsDbCmd.ChangedThreadsParams(LOGIN)).execute().getCount());
    }
}

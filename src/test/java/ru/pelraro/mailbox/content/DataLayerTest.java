/*
 * Exercises the mail data layer under Robolectric through the application's own database helper,
 * data manager, handlers, caches and content providers. Schema tests build or open a SQLite
 * database, set it back to an older shape, run the upgrade or one migration, and query the rows
 * back to see what survived. The handler tests queue custom requests on the shared worker and
 * watch, through latches, synchronized lists and the polling await helper, what a request that
 * throws does to the callers and requests behind it. The other tests cover the doubled object
 * cache, the action builder, the URIs of both providers, and two folder syncs racing against a
 * local mail API server.
 */
package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.JobTestSupport;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.cache.CacheHandler;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.ContactsProvider;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.migration.From54To55;

import standin.mailapi.MailApiServer;

import unnamed.SyncFoldersCommand;

/**
 * The data layer as the app starts it: the database helper and its migrations, the data manager
 * the application holds, and the two content providers of the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Account name that the rows, profiles and URIs of most tests are keyed by; the folder sync
     * test uses a login of its own.
     */
    private static final String LOGIN = "user@example.test";
    /**
     * Number of times the racing folder sync is repeated, each round on an empty folder table, so
     * a larger count gives the overlap more chances to show.
     */
    private static final int ROUNDS = 3;

    /**
     * Reads has_content for the message with the given _id. It asserts that the row exists, so a
     * missing row fails the test instead of yielding a default. The cursor is closed in finally
     * even when that assertion throws.
     */
    private static int hasContent(SQLiteDatabase db, String id) {
        Cursor cursor = db.rawQuery("SELECT has_content FROM mail_message WHERE _id = ?", new String[]{id});
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void databaseIsCreatedAndUpgradedThroughTheLastMigrations() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses a named database file, so the second helper opened below sees the rows and the
        // lowered version written here.
        SqliteHelper helper = new SqliteHelper(context, "upgrade_test_db");
        SQLiteDatabase db = helper.getWritableDatabase();
        // A freshly created database is already at the current version.
        assertEquals(SqliteHelper.getDbVersion(), db.getVersion());
        // back to the schema of version 134, with one message in the inbox and one in 500001
        db.execSQL("ALTER TABLE mail_message_content DROP COLUMN blind_copy");
        // Both messages get has_content = 1 and a content row; after the upgrade only the inbox
        // message is expected to keep both.
        for (String[] row : new String[][]{{"inbox1", "0"}, {"other1", "500001"}}) {
            db.execSQL("INSERT INTO mail_message (account, _id, mFolder, has_content) VALUES (?, ?, ?, 1)",
                    new Object[]{LOGIN, row[0], row[1]});
            db.execSQL("INSERT INTO mail_message_content (account, _id) VALUES (?, ?)", new Object[]{LOGIN, row[0]});
        }
        // Lowers the stored version by two, so reopening upgrades it from N-2 to the current N and
        // runs the last two migrations.
        db.setVersion(SqliteHelper.getDbVersion() - 2);
        // Closing lets the next helper reopen the file and read the lowered version instead of
        // reusing this connection.
        helper.close();

        helper = new SqliteHelper(context, "upgrade_test_db");
        db = helper.getWritableDatabase();
        assertEquals(SqliteHelper.getDbVersion(), db.getVersion());
        // a failed migration would have rebuilt the schema and lost the rows
        assertEquals(1, hasContent(db, "inbox1"));
        assertEquals(0, hasContent(db, "other1"));
        // Only the inbox message's content row remains, and the re-added blind_copy column reads
        // as an empty string, not null, for a row that existed before.
        Cursor cursor = db.rawQuery("SELECT _id, blind_copy FROM mail_message_content", null);
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals("inbox1", cursor.getString(0));
        assertEquals("", cursor.getString(1));
        cursor.close();
        helper.close();
    }

    // the rebuild that adds the account to the content rows gives them new ids; the attachments follow
    @Test
    public void attachmentsKeepTheirContentThroughTheContentRebuildOfVersion55() throws Exception {
        // SQLiteDatabase.create(null) gives an in-memory database, so the old schema is built by
        // hand without the helper creating its own.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE mail_message (id INTEGER PRIMARY KEY, account VARCHAR)");
        // Content rows have an integer id and carry the message id in _id; this is the older
        // schema the migration is run against.
        db.execSQL("CREATE TABLE mail_message_content (id INTEGER PRIMARY KEY AUTOINCREMENT, _id VARCHAR, to_list, attachlinks_duedate,"
                + " attachlinks_group_id, copy, `from`, from_full, `to`, subject_re, subject_fwd, subject, let_body_html, let_body_plain,"
                + " next_id, prev_id, quote_string, resent_comment, resent_date, resent_from, resent_to, reply_all_cc, reply_all_to,"
                + " reply_to, hasHtml, date_full, is_replied, is_forwarded, is_flagged, is_unreaded)");
        // Each pair names an attachment table and its column that points at
        // mail_message_content.id; the column name differs from table to table.
        String[][] attachments = {{"mais_attachments", "mMessageContent_id"}, {"mais_attachlinks", "messageContent_id"},
                {"mails_cloud_attachments", "messageContent"}};
        for (String[] table : attachments) {
            db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + table[1] + " INTEGER)");
        }
        // Content ids 5 and 7 hold messages m1 and m2. Every attachment points at 7, so after the
        // rebuild each attachment must still join to m2 even though the ids change.
        for (String[] row : new String[][]{{"5", "m1"}, {"7", "m2"}}) {
            db.execSQL("INSERT INTO mail_message (id, account) VALUES (?, ?)", new Object[]{row[0], LOGIN});
            db.execSQL("INSERT INTO mail_message_content (id, _id) VALUES (?, ?)", new Object[]{row[0], row[1]});
        }
        for (String[] table : attachments) {
            db.execSQL("INSERT INTO " + table[0] + " (" + table[1] + ") VALUES (7)");
        }

        new From54To55(RuntimeEnvironment.getApplication()).migrate(db);

        for (String[] table : attachments) {
            // Joins each attachment through its link column to the rebuilt content table. A stale
            // id would join to no row or to the wrong one, and moveToFirst or the m2 check would
            // then fail.
            Cursor cursor = db.rawQuery("SELECT mail_message_content._id FROM " + table[0]
                    + " INNER JOIN mail_message_content ON mail_message_content.id = " + table[0] + "." + table[1], null);
            assertTrue(table[0], cursor.moveToFirst());
            assertEquals("m2", cursor.getString(0));
            cursor.close();
        }
        db.close();
    }

    @Test
    public void profileFoldersAndMessagesAreStoredAndReadBackThroughTheDataManager() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The data manager initializes asynchronously, hence the isInitialized await before any
        // request is submitted.
        final CommonDataManager dataManager = CommonDataManager.from(context);
        // switchTransport returns the profile, so the IMAP choice is chained on and checked once
        // the refresh has stored the account.
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret").switchTransport(MailboxProfile.TransportType.IMAP);
        // as in the app, the account comes after the start's own account refresh: run side by side,
        // both would add it to the account manager and the loser clears the cached password
        await(() -> dataManager.isInitialized());
        // The refresh goes through the manager's request queue, so the test can only see its
        // effects by polling.
        dataManager.submitRequest(new RefreshAccounts(context, Collections.singletonList(profile)));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the account is cached before its password is stored
                return dataManager.getAccount(LOGIN) != null && !dataManager.getAccountsFromDB().isEmpty()
                        && "secret".equals(dataManager.getAccountsFromDB().get(0).getPassword());
            }
        });
        assertEquals(MailboxProfile.TransportType.IMAP, dataManager.getAccount(LOGIN).getTransportType());

        MailBoxFolder inbox = new MailBoxFolder("Inbox", MailBoxFolder.FOLDER_ID_INBOX);
        inbox.setAccountName(LOGIN);
        // The merge is also queued; the await polls the folders cache for the inbox under this
        // account as the sign that it has been applied.
        dataManager.submitRequest(new MergeFolders(context,
                new MergeChunkToDb.MergeChunkParams<>(Collections.singletonList(inbox), LOGIN)));
        await(() -> dataManager.getCache().getFoldersCache().get(MailBoxFolder.FOLDER_ID_INBOX, LOGIN) != null);

        MailMessage message = new MailMessage();
        message.setId("m1");
        message.setAccountName(LOGIN);
        message.setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        message.setSubject("Hello");
        message.setUnread(true);
        // The message is written straight into the table through the DAO, so the headers cache
        // does not yet hold it.
        MailContentProvider.getMailsDao(context).create(message);
        // The test relies on setting the current account again to load that account's headers,
        // which fills the cache that the next await polls.
        dataManager.setAccount(dataManager.getAccount(LOGIN));
        await(() -> !dataManager.getCache().getMailHeadersCache().getAll(MailBoxFolder.FOLDER_ID_INBOX).isEmpty());
        MailMessage read = dataManager.getCache().getMailHeadersCache().getAll(MailBoxFolder.FOLDER_ID_INBOX).get(0);
        assertEquals("Hello", read.getSubject());
        assertTrue(read.isUnread());
    }

    // a request that breaks the worker thread also answers a blocking query of another kind
    // waiting behind it
    @Test
    public void aRequestThatBreaksTheWorkerAnswersTheBlockingQueryWaitingBehindIt() throws Exception {
        final Dao<MailMessage, Integer> dao = MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication());
        final AsyncDbHandler handler = new AsyncDbHandler();
        final CountDownLatch release = new CountDownLatch(1);
        // Token 1 with no cookie. The request holds the worker until release fires or the wait
        // times out, then throws an Error rather than an Exception.
        handler.startCustomRequest(dao, new AsyncDbHandler.CustomRequest<MailMessage, Integer>() {
            @Override
            public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
                try {
                    release.await(JobTestSupport.WAIT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new OutOfMemoryError();
            }
        }, 1, null);
        // Collects either the query result or the throwable, so the final assertion can report
        // whichever arrived.
        final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
        final Thread query = new Thread() {
            @Override
            public void run() {
                try {
                    results.add(handler.queryBlocking(dao, dao.queryBuilder()));
                } catch (Throwable e) {
                    results.add(e);
                }
            }
        };
        // A daemon thread, so a query that never returns cannot keep the JVM alive after the test.
        query.setDaemon(true);
        query.start();
        // Waiting for the WAITING state ensures the blocking query is parked behind the first
        // request before that request is allowed to fail.
        await(() -> query.getState() == Thread.State.WAITING);
        release.countDown();
        await(() -> results.size() == 1);
        // The answer must be an IllegalStateException, not a result and not the OutOfMemoryError
        // itself; String.valueOf puts whatever arrived into the failure message.
        assertTrue(String.valueOf(results.get(0)), results.get(0) instanceof IllegalStateException);
    }

    // the requests queued behind a request that breaks the worker are answered as failed, so
    // they do not run
    @Test
    public void requestsQueuedBehindARequestThatBreaksTheWorkerDoNotRun() throws Exception {
        Dao<MailMessage, Integer> dao = MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication());
        AsyncDbHandler handler = new AsyncDbHandler();
        // shares the worker, so its request runs after those queued before it
        AsyncDbHandler other = new AsyncDbHandler();
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        // Tokens 1, 2 and 3 in the order submitted: the first throws an Error, the second is
        // queued on the same handler and the third on another handler.
        handler.startCustomRequest(dao, d -> { throw new OutOfMemoryError(); }, 1, null);
        handler.startCustomRequest(dao, d -> { ran.add("broken"); return null; }, 2, null);
        other.startCustomRequest(dao, d -> { ran.add("other"); return null; }, 3, null);

        // The other handler's request running shows that the queue has moved past the broken
        // handler's requests; the list must then hold only it, so request 2 was skipped.
        await(() -> ran.contains("other"));
        assertEquals(Collections.singletonList("other"), ran);
    }

    // an asynchronous request that fails with an SQL error hands that error to its callback
    @Test
    public void aFailedAsynchronousRequestHandsItsErrorToItsCallback() throws Exception {
        Dao<MailMessage, Integer> dao = MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication());
        List<AsyncDbHandler.CommonResponse<?, ?>> answers = Collections.synchronizedList(new ArrayList<>());
        // Overrides onCustomRequestComplete to capture the response the handler delivers for the
        // request.
        AsyncDbHandler handler = new AsyncDbHandler() {
            @Override
            protected void onCustomRequestComplete(int token, Object cookie, CommonResponse<?, ?> resp) {
                answers.add(resp);
            }
        };
        // A checked SQLException thrown from the request; the callback must still receive a
        // response, and that response must be marked as failed.
        handler.startCustomRequest(dao, d -> { throw new java.sql.SQLException("no such table"); }, 1, null);

        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0) != null && answers.get(0).isFailed());
    }

    // an object whose id changes is cached under the new id only, as the UI side has it
    @Test
    public void anObjectWhoseIdChangesIsCachedUnderTheNewIdOnly() {
        // A MailCache on a context with no profile, wrapped by a CacheHandler, is the UI side that
        // the doubled cache mirrors into.
        MailCache uiCache = new MailCache(new BaseMailboxContext(null), CommonDataManager.from(RuntimeEnvironment.getApplication()));
        DoubledObjectCache cache = new DoubledObjectCache(new CacheHandler(uiCache));
        MailBoxFolder folder = new MailBoxFolder("Inbox", MailBoxFolder.FOLDER_ID_INBOX);
        folder.setAccountName(LOGIN);
        cache.put(MailBoxFolder.class, 1, folder);

        // updateId returns the moved object; it must be the same instance, now found under id 2
        // and no longer under id 1.
        assertSame(folder, cache.updateId(MailBoxFolder.class, 1, 2));
        assertSame(folder, cache.get(MailBoxFolder.class, 2));
        assertNull(cache.get(MailBoxFolder.class, 1));
        assertEquals(1, cache.size(MailBoxFolder.class));
        // Equal sizes on both sides show that the UI cache also dropped id 1 instead of keeping
        // two entries.
        assertEquals(uiCache.size(MailBoxFolder.class), cache.size(MailBoxFolder.class));
    }

    // an action run through an action builder hands its failure to the caller instead of null
    @Test
    public void aFailingActionReachesItsCaller() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final Exception failure = new java.io.IOException("disk full");
        // Stays null if doAction returns normally, and assertSame then fails.
        Throwable thrown = null;
        try {
            // All three checks are turned off, so doAction runs the callable whatever the state of
            // the data manager, the PIN or the authorization.
            new ActionBuilderImpl<>(context, CommonDataManager.from(context)).withoutDataManagerCheck()
                    .withoutPinAccessCheck().withoutAuthorizedAccessCheck().doAction(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            throw failure;
                        }
                    });
        } catch (RuntimeException e) {
            // The callable's checked exception arrives wrapped in a RuntimeException; its cause
            // must be that same instance.
            thrown = e.getCause();
        }
        assertSame(failure, thrown);
    }

    @Test
    public void providersAnswerTheirUris() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Mail provider URIs start with the account name; the folder list maps to a dir type and a
        // single message to an item type.
        String mail = "content://" + MailContentProvider.AUTHORITY + "/" + LOGIN;
        assertEquals("vnd.android.cursor.dir/vnd.tormail.mail.ru.content.folder",
                resolver.getType(Uri.parse(mail + "/folder")));
        assertEquals("vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_message",
                resolver.getType(Uri.parse(mail + "/mail/m1")));

        ContentValues values = new ContentValues();
        values.put(Contact.COL_NAME_ACCOUNT, LOGIN);
        values.put(Contact.COL_NAME_EMAIL, "ann@example.test");
        values.put(Contact.COL_NAME_NICK, "Ann");
        // Insert returns the new row's URI, which is used below to query that one contact.
        Uri inserted = resolver.insert(Contact.CONTENT_URI, values);
        assertNotNull(inserted);
        // The account-scoped contacts URI; the selection on the nick narrows the result to the row
        // just inserted.
        Uri forAccount = Uri.parse("content://" + ContactsProvider.CONTACTS_AUTHORITY + "/account/" + LOGIN);
        assertEquals(Contact.CONTENT_TYPE, resolver.getType(forAccount));
        Cursor cursor = resolver.query(forAccount, new String[]{Contact.COL_NAME_EMAIL},
                Contact.COL_NAME_NICK + " = ?", new String[]{"Ann"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("ann@example.test", cursor.getString(0));
        cursor.close();
        cursor = resolver.query(inserted, new String[]{Contact.COL_NAME_NICK}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Ann", cursor.getString(0));
        cursor.close();
    }

    // Signing out of one account deletes its contacts (as ClearProfileCommand does); the
    // phones synced for another account's contacts stay
    @Test
    public void deletingOneAccountsContactsKeepsThePhonesOfTheOthers() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String other = "other@example.test";
        // Gives the same email under two accounts, each with one phone row.
        for (String account : new String[]{LOGIN, other}) {
            ContentValues contact = new ContentValues();
            contact.put(Contact.COL_NAME_ACCOUNT, account);
            contact.put(Contact.COL_NAME_EMAIL, "ann@example.test");
            assertNotNull(resolver.insert(Contact.CONTENT_URI, contact));
            ContentValues phone = new ContentValues();
            phone.put("type", 2);
            phone.put("phone_number", "+10000000001");
            assertNotNull(resolver.insert(phonesUri(account, "ann@example.test"), phone));
        }

        // Deletes only by the account column, and only for the other account.
        resolver.delete(Contact.CONTENT_URI, "account= ?", new String[]{other});

        Cursor cursor = resolver.query(phonesUri(LOGIN, "ann@example.test"), new String[]{"phone_number"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        cursor = resolver.query(phonesUri(other, "ann@example.test"), new String[]{"phone_number"}, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    /**
     * Phones are addressed by account and email under the contacts URI, so one email under two
     * accounts has two separate phone lists.
     */
    private static Uri phonesUri(String account, String email) {
        return Contact.CONTENT_URI.buildUpon().appendPath("contact_phones").appendPath(account).appendPath(email).build();
    }

    // setAccount and the folder list each start a folder sync: two at once for one account
    @Test
    public void twoFolderSyncsOfOneAccountAtOnceStoreEachFolderOnce() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final String login = "folders@example.test";
        // enough folders that a merge takes a while
        StringBuilder seed = new StringBuilder("{\"accounts\": [{\"login\": \"" + login
                + "\", \"password\": \"secret1\", \"folders\": [{\"id\": 0, \"name\": \"Inbox\", \"system\": true}");
        for (int id = 1; id < 200; id++) {
            seed.append(", {\"id\": ").append(id).append(", \"name\": \"F").append(id).append("\"}");
        }
        MailApiServer server = new MailApiServer(new ByteArrayInputStream(seed.append("]}]}").toString().getBytes("UTF-8")));
        try {
            // Points the app's API at this server for the rest of the test.
            useApiServer(context, server);
            Account account = new Account(login, "tormail.pelraro.ru");
            // Adds the account on the device, with its password and type user data, before any
            // sync command runs.
            AccountManager.get(context).addAccountExplicitly(account, "secret1", null);
            AccountManager.get(context).setUserData(account, "type", "DEFAULT");
            final MailboxContext mailbox = new BaseMailboxContext(new MailboxProfile(login));
            Dao<MailBoxFolder, Integer> folders = MailContentProvider.getFoldersDao(context);
            // the two runs race, so a few rounds on an empty folder table
            for (int round = 0; round < ROUNDS; round++) {
                // Empties this login's folder rows, so both syncs in each round start on an empty
                // table.
                folders.delete(folders.queryForEq(MailBoxFolder.COL_NAME_ACCOUNT, login));
                final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
                // Both threads wait on this latch, so their execute calls start as close together
                // as possible.
                final CountDownLatch start = new CountDownLatch(1);
                for (int i = 0; i < 2; i++) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                start.await();
                                results.add(new SyncFoldersCommand(context, mailbox).execute());
                            } catch (Throwable e) {
                                results.add(e);
                            }
                        }
                    }.start();
                }
                start.countDown();
                await(() -> results.size() == 2);
                for (Object result : results) {
                    // Each run must report OK; a thread that threw adds the exception instead, and
                    // it is shown in the message.
                    assertTrue("round " + round + ": " + result, result instanceof CommandStatus.OK);
                }
                // The row count must equal the server's folder list, 200 here; a folder stored
                // twice by the race would push it higher.
                assertEquals(server.getFolderNames(login).size(),
                        folders.queryForEq(MailBoxFolder.COL_NAME_ACCOUNT, login).size());
            }
        } finally {
            // Stopped in finally, so a failed round still shuts the server down.
            server.stop();
        }
    }
}

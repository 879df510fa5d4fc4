package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.AddressListParser;
import unnamed.ChangeBatch;
import unnamed.FilterKey;
import unnamed.ParsedAddress;
import unnamed.StringResolver;

/**
 * The mail database through the app's own helper and entities: created, upgraded by the given
 * migrations, and a profile with its folder and message stored and read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLayerTest {

    private static final String DB_NAME = "data_layer_test_db";

    private SqliteHelper mHelper;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().deleteDatabase(DB_NAME);
        mHelper = new SqliteHelper(RuntimeEnvironment.getApplication(), DB_NAME);
    }

    @After
    public void tearDown() {
        mHelper.close();
    }

    private Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    @Test
    public void createsTheTablesTheMigrationsKnow() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        assertEquals(SqliteHelper.getDbVersion(), db.getVersion());
        assertTrue(tables(db).containsAll(Arrays.asList("accounts", "folder", "mail_message",
                "mail_message_content", "imap_domains_match_info", "imap_folders_names", "profile_data")));
    }

    @Test
    public void storesProfileFolderAndMessage() throws Exception {
        Dao<MailboxProfile, String> profiles = mHelper.getDao(MailboxProfile.class);
        MailboxProfile profile = new MailboxProfile("user@example.test", "secret")
                .switchTransport(MailboxProfile.TransportType.IMAP);
        profile.setOrderNumber(2);
        profiles.create(profile);

        MailboxProfile read = profiles.queryForId("user@example.test");
        assertNotNull(read);
        assertEquals("secret", read.getPassword());
        assertEquals(2, read.getOrderNumber());
        assertEquals(MailboxProfile.TransportType.IMAP, read.getTransportType());
        assertEquals(profile, read);

        Dao<MailBoxFolder, Integer> folders = mHelper.getDao(MailBoxFolder.class);
        MailBoxFolder inbox = new MailBoxFolder("Inbox", MailBoxFolder.FOLDER_ID_INBOX);
        inbox.setAccountName("user@example.test");
        folders.create(inbox);
        assertEquals(1, folders.queryBuilder().where().eq("account", "user@example.test").countOf());

        Dao<MailMessage, Integer> messages = mHelper.getDao(MailMessage.class);
        MailMessage message = new MailMessage();
        message.setId("m1");
        message.setAccountName("user@example.test");
        message.setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        message.setSubject("Hello");
        message.setUnread(true);
        messages.create(message);
        MailMessage readMessage = messages.queryBuilder().where().eq("_id", "m1").queryForFirst();
        assertEquals("Hello", readMessage.getSubject());
        assertTrue(readMessage.isUnread());
    }

    @Test
    public void upgradesThroughTheLastMigration() throws Exception {
        mHelper.getDao(MailboxProfile.class).create(new MailboxProfile("kept@example.test", null));
        mHelper.getWritableDatabase().setVersion(SqliteHelper.getDbVersion() - 1);
        mHelper.close();

        mHelper = new SqliteHelper(RuntimeEnvironment.getApplication(), DB_NAME);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        assertEquals(SqliteHelper.getDbVersion(), db.getVersion());
        assertNotNull(mHelper.getDao(MailboxProfile.class).queryForId("kept@example.test"));
    }

    @Test
    public void changeBatchCountsMovesPerThreadAndFolder() {
        ChangeBatch batch = new ChangeBatch();
        batch.getMessageCounter().addMove("t1", 0L, 500002L, 2);
        batch.getUnreadChanges().markUnset("t1", 0L);
        assertTrue(batch.hasChanges());
        assertEquals(-2, batch.getPrimary().getThreadDelta("t1", 0L));
        assertEquals(2, batch.getPrimary().getFolderDelta(500002L));
        assertEquals(-1, batch.getSecondary().getFolderDelta(0L));
        assertTrue(batch.collectKeys().contains(new ChangeBatch.CounterKey("t1", 500002L)));
        assertEquals(2, batch.collectIds().length);
        assertFalse(new ChangeBatch().hasChanges());
    }

    @Test
    public void keysAndAddresses() {
        assertEquals(new FilterKey<>(5L, "a@example.test"), new FilterKey<>(5L, "a@example.test"));
        ParsedAddress[] parsed = AddressListParser.parseToken("Ann <ann@example.test>, bob@example.test");
        assertEquals(2, parsed.length);
        assertEquals("ann@example.test", parsed[0].getEmail());
        assertEquals("Ann", parsed[0].getDisplayText());
        assertEquals(0, AddressListParser.parseToken(null).length);
        assertEquals("example.test", ImapDomainMatchInfo.getDomainFromLogin("User@Example.test"));
    }

    @Test
    public void inlineImageSourcesAreResolved() {
        String html = HtmlFormatter.replaceSrc("<img src=\"cid:a1\"><img src='http://x/y.png'>", "cid:",
                new StringResolver() {
                    @Override
                    public String resolve(String value) {
                        return value.toUpperCase();
                    }
                });
        assertEquals("<img src=\"CID:A1\"><img src='http://x/y.png'>", html);
    }
}

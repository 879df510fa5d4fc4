/*
 * Walks three attachment tables in turn and, for each row, renames that row's prefetched file on
 * disk. The old name is the attachment hash followed by the raw file name, and the new name is the
 * hash followed by FileNameEncoder's form of that name. A bridge subclass wraps each table: it
 * knows the table, its name column and its message-content key column, and how to hash a row.
 * migrateAttachmentInternal drives the cursor loop, and updatePrefetchedAttach asks the bridge for
 * the hash, the name and the message fields. No database row is changed; only files are moved.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.io.File;
import java.sql.SQLException;

import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.ExternalStorageUnavailableException;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.FileNameEncoder;

@LogConfig(logLevel = Level.D, logTag = "From78To79")
public class From78To79 extends MigrationWithContext implements Migration{

    /**
     * Immutable description of one source table: the table to scan, the column with the attachment
     * file name, and the column with the message content id used to find the owning message.
     */
    static class AttachMigrationContext {
        private final String migrationTable;
        private final String attachNameColumn;
        private final String msgContentForeignKeyColumn;

        private AttachMigrationContext(String migrationTable, String attachNameColumn, String msgContentForeignKeyColumn) {
            this.migrationTable = migrationTable;
            this.attachNameColumn = attachNameColumn;
            this.msgContentForeignKeyColumn = msgContentForeignKeyColumn;
        }

        public String getMigrationTable() {
            return migrationTable;
        }

        public String getAttachNameColumn() {
            return attachNameColumn;
        }

        public String getMsgForeignKeyColumn() {
            return msgContentForeignKeyColumn;
        }

        /**
         * Fluent builder whose setters may be called in any order; a field that is never set
         * reaches the context as null.
         */
        static class Builder {
            private String migrationTable;
            private String attachNameColumn;
            private String msgContentForeignKeyColumn;

            Builder fromTable(String migrationTable) {
                this.migrationTable = migrationTable;
                return this;
            }

            Builder withAttachNameColumn(String attachNameColumn) {
                this.attachNameColumn = attachNameColumn;
                return this;
            }

            Builder withMsgForeignKeyColumn(String msgContentForeignKeyColumn) {
                this.msgContentForeignKeyColumn = msgContentForeignKeyColumn;
                return this;
            }

            AttachMigrationContext build() {
                return new AttachMigrationContext(migrationTable, attachNameColumn, msgContentForeignKeyColumn);
            }
        }
    }

    /**
     * Shared row access for one attachment table. Subclasses add only the per-table hash formula,
     * while file name, message id and table name are read through the stored context, so one loop
     * serves all three tables.
     */
    static abstract class AttachMigrationBridgeBase {
        private final AttachMigrationContext mMigrationContext;

        AttachMigrationBridgeBase(AttachMigrationContext mMigrationContext) {
            this.mMigrationContext = mMigrationContext;
        }

        /**
         * The returned number is the prefix of the file name looked up on disk, so it must match
         * the prefix of existing prefetched files; any other value makes file.exists() false and
         * the row is skipped.
         */
        abstract int calcAttachHashcode(Cursor cursor);

        /**
         * Columns are looked up by name on each call, so the cursor must come from a query that
         * includes the named column.
         */
        protected static int getInt(final Cursor cursor, final String name) {
            return cursor.getInt(cursor.getColumnIndex(name));
        }

        protected static long getLong(final Cursor cursor, final String name) {
            return cursor.getLong(cursor.getColumnIndex(name));
        }

        /**
         * Only a stored 1 reads as true; 0, 2 or any other value reads as false.
         */
        protected static boolean getBool(final Cursor cursor, final String name) {
            return getInt(cursor, name) == 1;
        }

        protected static String getString(final Cursor cursor, final String name) {
            return cursor.getString(cursor.getColumnIndex(name));
        }

        String getFilename(Cursor cursor) {
            return getString(cursor, mMigrationContext.getAttachNameColumn());
        }

        long getMsgContentId(Cursor cursor) {
            return getLong(cursor, mMigrationContext.getMsgForeignKeyColumn());
        }

        String getTable() {
            return mMigrationContext.getMigrationTable();
        }

        /**
         * Looks up the mail_message_content row whose id equals messageId and returns its _id,
         * account and from values shaped as (_id, (account, from)). When no row matches, all three
         * are null. The cursor is closed in finally even if reading fails.
         */
        Pair<String, Pair<String, String>> getMsgFields(SQLiteDatabase db, long messageId) {
            Cursor c = null;
            String msgContent;
            String account = null;
            String from = null;
            try {
                c = db.query("mail_message_content", new String[]{"_id", "account", "`from`"}, "id = ?", new String[]{String.valueOf(messageId)}, null, null, null);
                // Only the first matching row is read; any further matches are ignored.
                if(c.moveToFirst()) {
                    account = getString(c, "account");
                    from = getString(c, "from");
                    msgContent = getString(c, "_id");
                } else {
                    msgContent = null;
                }
            } finally {
                if(c != null){
                    c.close();
                }
            }

            return new Pair<>(msgContent, new Pair<>(account, from));
        }
    }

    /**
     * Bridge for the plain mail attachment table, whose hash covers eight columns.
     */
    static class MailAttachMigration extends AttachMigrationBridgeBase {
        private MailAttachMigration(AttachMigrationContext migrationContext) {
            super(migrationContext);
        }

        @Override
        int calcAttachHashcode(Cursor c) {
            return calcMailAttachHashCode(c);
        }


        /**
         * Folds _id, account, name, size, url_name, content_type and host, each read as a string
         * with null counting as 0, then original_body_len as a long. Each step uses the
         * 31-multiplier scheme, so the column order fixes the result.
         */
        public int calcMailAttachHashCode(Cursor cursor){
            String s0 = getString(cursor,"_id");
            int result = s0 != null ? s0.hashCode() : 0;
            String s1 = getString(cursor,"account");
            result = 31 * result + (s1 != null ? s1.hashCode() : 0);
            String s2 = getString(cursor,"name");
            result = 31 * result + (s2 != null ? s2.hashCode() : 0);
            String s3 = getString(cursor,"size");
            result = 31 * result + (s3 != null ? s3.hashCode() : 0);
            String s4 = getString(cursor,"url_name");
            result = 31 * result + (s4 != null ? s4.hashCode() : 0);
            String s5 = getString(cursor,"content_type");
            result = 31 * result + (s5 != null ? s5.hashCode() : 0);
            String s6 = getString(cursor,"host");
            result = 31 * result + (s6 != null ? s6.hashCode() : 0);
            long s7 = getLong(cursor, "original_body_len");
            // Folds the long into an int the way Long.hashCode does: 5 gives 5 ^ 0 = 5, while
            // 4294967296 XORs in its high word 1 to give 4294967297, whose low 32 bits are 1.
            result = 31 * result + (int) (s7 ^ (s7 >>> 32));
            return result;
        }
    }

    /**
     * Bridge for the attachment link table, hashing name, content_type, size and download_link.
     */
    static class AttachLinkMigration extends AttachMigrationBridgeBase {
        private AttachLinkMigration(AttachMigrationContext migrationContext) {
            super(migrationContext);
        }

        @Override
        int calcAttachHashcode(Cursor c) {
            return calcAttachLinksHashCode(c);
        }

        private int calcAttachLinksHashCode(Cursor c) {
            int result = 0;
            String s = getString(c, "name");
            // The first term starts from 0 and is not multiplied, so a null name leaves the
            // running value at 0.
            result = result + ((s != null) ? s.hashCode() : 0);
            s = getString(c, "content_type");
            result = 31 * result + ((s != null) ? s.hashCode() : 0);
            // The primitive from getLong is boxed here, so size contributes through Long.hashCode;
            // a size of 10 adds 10.
            Long l = getLong(c, "size");
            result = 31 * result + ((l != null) ? l.hashCode() : 0);
            s = getString(c, "download_link");
            result = 31 * result + ((s != null) ? s.hashCode() : 0);
            return result;
        }


    }

    /**
     * Bridge for the cloud attachment table: the same four-field formula as the link table, but
     * the name comes from file_name.
     */
    static class CloudAttachMigration extends AttachMigrationBridgeBase {
        private CloudAttachMigration(AttachMigrationContext migrationContext) {
            super(migrationContext);
        }

        @Override
        int calcAttachHashcode(Cursor c) {
            return calcCloudAttachesHashCode(c);
        }

        private int calcCloudAttachesHashCode(Cursor c) {
            int result = 0;
            String s = getString(c, "file_name");
            result = result + (s != null ? s.hashCode() : 0);
            s = getString(c, "content_type");
            result = 31 * result + (s != null ? s.hashCode() : 0);
            Long l = getLong(c, "size");
            result = 31 * result + (l != null ? l.hashCode() : 0);
            s = getString(c, "download_link");
            result = 31 * result + (s != null ? s.hashCode() : 0);
            return result;
        }

    }

    protected From78To79(Context context) {
        super(context);
    }

    /**
     * Runs the three tables in a fixed order. Each pass reads only its own table plus
     * mail_message_content and changes only files.
     */
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        migrateMailAttachments(db);
        migrateAttachLinks(db);
        migrateCloudAttaches(db);
    }

    private void migrateMailAttachments(SQLiteDatabase db) {
        MailAttachMigration migration = new MailAttachMigration(createMailAttachMigrationContext());
        migrateAttachmentInternal(migration, db);
    }

    private void migrateAttachLinks(SQLiteDatabase db) {
        AttachLinkMigration migration = new AttachLinkMigration(createAttachLinkNigrationContext());
        migrateAttachmentInternal(migration, db);
    }

    private void migrateCloudAttaches(SQLiteDatabase db) {
        CloudAttachMigration migration = new CloudAttachMigration(createCloudAttachMigrationContext());
        migrateAttachmentInternal(migration, db);
    }

    /**
     * Scans every row with SELECT * so that every column a hash formula needs is present. An empty
     * table fails moveToFirst and skips the loop. The cursor is closed in finally even if a later
     * step throws.
     */
    private void migrateAttachmentInternal(AttachMigrationBridgeBase bridge, SQLiteDatabase db) {
        Cursor c = null;
        try{
            // The table name is concatenated, not bound; it comes only from the three fixed
            // context factories below.
            String query = "SELECT * FROM " + bridge.getTable() + " ; ";
            c = db.rawQuery(query, null);

            if(c.moveToFirst()){
                do {
                    updatePrefetchedAttach(bridge, db, c);
                } while (c.moveToNext());
            }
        } finally {
            if(c != null){
                c.close();
            }
        }
    }

    /**
     * Cloud attachments: the name is in file_name and the message content id in messageContent.
     */
    private AttachMigrationContext createCloudAttachMigrationContext() {
        return new AttachMigrationContext.Builder()
                .fromTable("mails_cloud_attachments")
                .withAttachNameColumn("file_name")
                .withMsgForeignKeyColumn("messageContent")
                .build();
    }

    /**
     * Attachment links: the name is in name and the message content id in messageContent_id.
     */
    private AttachMigrationContext createAttachLinkNigrationContext() {
        return new AttachMigrationContext.Builder()
                .fromTable("mais_attachlinks")
                .withAttachNameColumn("name")
                .withMsgForeignKeyColumn("messageContent_id")
                .build();
    }

    /**
     * Mail attachments: the name is in name and the message content id in mMessageContent_id.
     */
    private AttachMigrationContext createMailAttachMigrationContext() {
        return new AttachMigrationContext.Builder()
                .fromTable("mais_attachments")
                .withAttachNameColumn("name")
                .withMsgForeignKeyColumn("mMessageContent_id")
                .build();
    }

    /**
     * Handles the row at the cursor's current position. Hash, name and message id are all read
     * before getMsgFields runs its own query, and then the file is renamed.
     */
    private void updatePrefetchedAttach(final AttachMigrationBridgeBase bridge, final SQLiteDatabase db, Cursor c) {
        int attachHash = bridge.calcAttachHashcode(c);
        String filename = bridge.getFilename(c);
        long messageId = bridge.getMsgContentId(c);

        final Pair<String, Pair<String, String>> msgInfo = bridge.getMsgFields(db, messageId);
        // A storage-unavailable error is swallowed, so that attachment keeps its old name and the
        // scan goes on to the next row; other exceptions leave migrate.
        try {
            updatePrefetchedAttachInternal(attachHash, filename, msgInfo.first, msgInfo.second.first, msgInfo.second.second);
        } catch (ExternalStorageUnavailableException ignore) {
        }
    }

    /**
     * Arguments are passed by position: msgId receives the message content _id, login receives
     * account, and account receives the from value.
     */
    private void updatePrefetchedAttachInternal(int attachHash, String filename, String msgId, String login, String account) throws ExternalStorageUnavailableException {
        String path = AttachmentHelper.getPrefetchAttachDir(getContext(), login, account, msgId);
        // A null directory means there is nothing to rename for this row.
        if(path == null) return;
        // The decimal hash is joined directly to the raw name, so hash -12345 and "a.pdf" give
        // "-12345a.pdf"; a null filename appends the text "null".
        final File file = new File(path, String.valueOf(attachHash) + filename);
        // Only a file named hash + filename is renamed to hash + the encoded filename; a missing file
        // is left alone.
        if(file.exists()) {
            final File newFile = new File(path, String.valueOf(attachHash) + FileNameEncoder.encode(filename));
            // The boolean from renameTo is not checked, so a failed rename leaves the old file in
            // place without any error.
            file.renameTo(newFile);
        }
    }
}

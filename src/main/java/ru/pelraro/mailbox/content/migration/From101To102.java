/*
 * Upgrades the mail database by adding an unsubscribe flag to message content and a download link
 * to attachments, then rebuilds the attachments table without its size, url_name and host columns.
 * Before those columns go, each attachment row is hashed twice through a bridge that reads the
 * cursor: once with the old column set and once with the new. Any prefetched file on disk named
 * with the old hash is renamed to the new hash. The bridge gets its table, name column and message
 * key from a From78To79 migration context built for mails_attachments.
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

import unnamed.FileNameEncoder;

public class From101To102 extends MigrationWithContext implements Migration {

    protected From101To102(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // Steps run in a fixed order: the new columns must exist before they are filled, hashes
        // are computed before sizes are backfilled (the new hash reads the backfilled length from
        // its query), hashes are computed before deleteColumns drops size, url_name and host, and
        // download_link is filled before the new hash reads it.
        db.execSQL("ALTER TABLE 'mail_message_content' ADD COLUMN can_unsubscribe INTEGER DEFAULT 0;");
        db.execSQL("ALTER TABLE 'mails_attachments' ADD COLUMN download_link VARCHAR;");
        migrateAttachLinks(db);
        migrateAttachmentInternal(new MailAttachMigration(createMailAttachMigrationContext()), db);
        migrateAttachSizes(db);
        deleteColumns(db);
    }

    /**
     * Backfills rows whose original_body_len is still 0 from size read as kilobytes, e.g. size
     * '12' gives 12288; the query in migrateAttachmentInternal applies the same formula on its
     * own.
     */
    private void migrateAttachSizes(SQLiteDatabase db) {
        db.execSQL("UPDATE 'mails_attachments' SET original_body_len = (CAST(size AS INTEGER) * 1024) WHERE original_body_len = 0");
    }

    /**
     * Builds a WHERE clause requiring each given column to be non-null and non-blank after trim,
     * and expects at least one column; for ("host") the loop yields "WHERE `host` IS NOT NULL and
     * trim(`host`)!='' and".
     */
    private String getAttachWithLinksWhere(String... columns) {
        StringBuilder sb = new StringBuilder("WHERE");
        for(String column : columns) {
            sb.append(" `").append(column).append("` IS NOT NULL and trim(`").append(column).append("`)!='' and");
        }
        // Cuts the three characters of the final "and", leaving a trailing space that SQLite
        // ignores.
        sb.delete(sb.length() - 3, sb.length());
        return sb.toString();
    }

    /**
     * Only rows with non-blank host, name and _id get a link; the rest keep NULL, which the new
     * hash counts as 0.
     */
    private void migrateAttachLinks(SQLiteDatabase db) {
        db.execSQL("UPDATE `mails_attachments` SET download_link = 'https://' || `host` || '/cgi-bin/readmsg/' || `name` || '?' || 'id=' || `_id` || '&mode=attachment&notype=1' " + getAttachWithLinksWhere("host" ,"name", "_id"));
    }

    /**
     * The cursor is closed in finally even when a row update throws, and an empty table skips the
     * loop.
     */
    private void migrateAttachmentInternal(AttachMigrationBridgeBase bridge, SQLiteDatabase db) {
        Cursor c = null;
        try {
            // SELECT * keeps every column for the bridge, while migrated_body_len gives each row
            // its post-backfill length, so the new hash can be taken before migrateAttachSizes
            // runs.
            c = db.rawQuery("SELECT *, CASE WHEN original_body_len = 0 THEN (CAST(size AS INTEGER) * 1024) ELSE original_body_len END AS `migrated_body_len` FROM " + bridge.getTable() + " ; ", null);
            if (c.moveToFirst()) {
                do {
                    updatePrefetchedAttach(bridge, db, c);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * If external storage is unavailable, this row's rename is skipped and the loop goes on to the
     * next row.
     */
    private void updatePrefetchedAttach(AttachMigrationBridgeBase bridge, SQLiteDatabase db, Cursor c) {
        String attachName = bridge.getFilename(c);
        long msgContentId = bridge.getMsgContentId(c);
        // The pair holds login, then message id, then folder id, matching the argument order
        // below.
        Pair<String, Pair<String, String>> msgFields = bridge.getMsgFields(db, msgContentId);
        // Files on disk end with the encoded name, so both the old and the new file names use this
        // form.
        String encodedAttachName = FileNameEncoder.encode(attachName);
        try {
            updatePrefetchedAttachInternal(bridge.calcAttachHashcode(c), bridge.calcActualHashCode(c), encodedAttachName, msgFields.first, msgFields.second.first, msgFields.second.second);
        } catch (ExternalStorageUnavailableException ignored) {
        }
    }

    /**
     * Renames the file named old hash plus name to new hash plus the same name, e.g. hashes -5 and
     * 42 with name a.pdf turn -5a.pdf into 42a.pdf; a null folder or a missing file leaves nothing
     * to do.
     */
    private void updatePrefetchedAttachInternal(int oldHashCode, int actualHashCode, String attachName, String login, String messageId, String folderId) throws ExternalStorageUnavailableException {

        String attachFolder = AttachmentHelper.getPrefetchAttachDir(getContext(), messageId, folderId, login);
        if (attachFolder != null) {
            File oldAttach = new File(attachFolder, oldHashCode + attachName);
            if (oldAttach.exists()) {
                oldAttach.renameTo(new File(attachFolder, actualHashCode + attachName));
            }
        }
    }

    /**
     * Adds the post-migration hash to the From78To79 bridge, whose calcAttachHashcode supplies the
     * pre-migration one.
     */
    static abstract class AttachMigrationBridgeBase extends From78To79.AttachMigrationBridgeBase {

        AttachMigrationBridgeBase(From78To79.AttachMigrationContext migrationContext) {
            super(migrationContext);
        }

        abstract int calcActualHashCode(Cursor c);

    }

    /**
     * The two hashes cover different columns: the old one uses size, url_name, host and raw
     * original_body_len, and the new one drops those and adds migrated_body_len and download_link.
     */
    static class MailAttachMigration extends AttachMigrationBridgeBase {

        private MailAttachMigration(From78To79.AttachMigrationContext migrationContext) {
            super(migrationContext);
        }

        @Override
        int calcActualHashCode(Cursor c) {
            return calcActualMailAttachHashCode(c);
        }

        @Override
        int calcAttachHashcode(Cursor c) {
            return calcOldMailAttachHashCode(c);
        }

        /**
         * Hash code of an attachment row as computed before this migration.
         */
        public int calcOldMailAttachHashCode(Cursor c) {
            int result;
            String value;
            // Each string column adds its String.hashCode, or 0 when null, through the
            // multiply-by-31 step, so the column order fixes the result.
            result = (value = getString(c, "_id")) != null ? value.hashCode() : 0;
            result = 31 * result + ((value = getString(c, "account")) != null ? value.hashCode() : 0);
            result = 31 * result + ((value = getString(c, "name")) != null ? value.hashCode() : 0);
            result = 31 * result + ((value = getString(c, "size")) != null ? value.hashCode() : 0);
            result = 31 * result + ((value = getString(c, "url_name")) != null ? value.hashCode() : 0);
            result = 31 * result + ((value = getString(c, "content_type")) != null ? value.hashCode() : 0);
            result = 31 * result + ((value = getString(c, "host")) != null ? value.hashCode() : 0);
            // Folds the 64-bit length to 32 bits as Long.hashCode does, XOR of high and low
            // halves; values below 2^32 hash to themselves.
            result = 31 * result + (int) (getLong(c, "original_body_len") ^ (getLong(c, "original_body_len") >>> 32));
            return result;
        }

        /**
         * Hash code of an attachment row with the new column set.
         */
        public int calcActualMailAttachHashCode(Cursor c) {
            int result;
            String value;
            result = (value = getString(c, "_id")) != null ? value.hashCode() : 0;
            result = 31 * result + ((value = getString(c, "account")) != null ? value.hashCode() : 0);
            result = 31 * result + ((value = getString(c, "name")) != null ? value.hashCode() : 0);
            result = 31 * result + ((value = getString(c, "content_type")) != null ? value.hashCode() : 0);
            // migrated_body_len exists only in the cursor from migrateAttachmentInternal's query,
            // not in the table.
            result = 31 * result + (int) (getLong(c, "migrated_body_len") ^ (getLong(c, "migrated_body_len") >>> 32));
            result = 31 * result + ((value = getString(c, "download_link")) != null ? value.hashCode() : 0);
            return result;
        }
    }

    private From78To79.AttachMigrationContext createMailAttachMigrationContext() {
        return new From78To79.AttachMigrationContext.Builder()
                .fromTable("mails_attachments")
                .withAttachNameColumn("name")
                .withMsgForeignKeyColumn("mMessageContent_id")
                .build();
    }

    /**
     * SQLite rebuild: copy the kept columns into a new table, drop the old one, then rename the
     * copy into its place.
     */
    private void deleteColumns(SQLiteDatabase db) {
        String table = "mails_attachments";
        String backupTable = table + "_andmail_4004";

        // The UNIQUE constraint on account and _id makes the copy fail if two old rows share that
        // pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + backupTable + "` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `account` VARCHAR , `original_body_len` BIGINT , `content_type` VARCHAR , `name` VARCHAR , `download_link` VARCHAR , `mMessageContent_id` INTEGER , `_id` VARCHAR , `show_thumbnail` SMALLINT , `cid` VARCHAR , `disposition` VARCHAR , `times_downloaded` INTEGER , `times_requested` INTEGER , UNIQUE (`account`,`_id`) ) ");

        String fieldsList = fieldsList();
        db.execSQL("INSERT INTO " + backupTable + " (" + fieldsList + ") "
                + "SELECT " + fieldsList + " "
                + "FROM " + table + ";"
        );
        db.execSQL("DROP TABLE " + table + ";");
        db.execSQL("ALTER TABLE " + backupTable + " RENAME TO " + table + ";");
    }

    /**
     * One list serves as both the INSERT target and the SELECT source, so each value lands in its
     * own column; any column left out is lost.
     */
    private String fieldsList() {
        return "`id`, " +
                "`account`, " +
                "`original_body_len`, " +
                "`content_type`, " +
                "`name`, " +
                "`download_link`, " +
                "`mMessageContent_id`, " +
                "`_id`, " +
                "`show_thumbnail`, " +
                "`cid`, " +
                "`disposition`, " +
                "`times_downloaded`, " +
                "`times_requested`";
    }

}

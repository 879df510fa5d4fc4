/*
 * Completes the move from mais_attachments to mails_attachments for databases that still have the
 * old table. When only the old table exists, it creates the new one, copies every row and drops
 * the old one. isTableExists looks each name up in sqlite_master.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From90To91 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        if (isTableExists(db, "mais_attachments")) {
            // If both tables exist, nothing changes and mais_attachments is left in place.
            if (!isTableExists(db, "mails_attachments")) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `mails_attachments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                        ", `account` VARCHAR " +
                        ", `original_body_len` BIGINT " +
                        ", `content_type` VARCHAR " +
                        ", `host` VARCHAR " +
                        ", `name` VARCHAR " +
                        ", `show_name` VARCHAR " +
                        ", `size` VARCHAR " +
                        ", `mMessageContent_id` INTEGER " +
                        ", `_id` VARCHAR " +
                        ", `show_thumbnail` SMALLINT " +
                        ", `times_downloaded` INTEGER " +
                        ", `times_requested` INTEGER " +
                        ", `url_name` VARCHAR " +
                        ", UNIQUE (`account`,`mMessageContent_id`,`_id`) ) ");
                // SELECT * inserts by position, so this works only while mais_attachments has the
                // same 14 columns in the same order as the CREATE statement above.
                db.execSQL("INSERT INTO mails_attachments SELECT * FROM mais_attachments");
                db.execSQL("DROP TABLE mais_attachments");
            }
        }
    }

    /**
     * Returns false without querying when the name is null, the database is null or the database
     * is closed. Otherwise it counts sqlite_master rows with type table and exactly this name,
     * giving 1 for mais_attachments when present and 0 when absent. The cursor is closed even if
     * the query throws.
     */
    private boolean isTableExists(SQLiteDatabase db, String tableName) {
        if (tableName == null || db == null || !db.isOpen()) {
            return false;
        }
        int results = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
            if (cursor != null && cursor.moveToFirst()) {
                results = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results > 0;
    }
}

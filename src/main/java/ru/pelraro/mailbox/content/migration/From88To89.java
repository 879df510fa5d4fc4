/*
 * Clears stored message content and attachment rows, replaces the mais_attachments table with
 * mails_attachments, and adds download and request counters to the two remaining attachment
 * tables. Rows are deleted before the schema changes, so the new counters start on empty tables.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From88To89 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("DELETE FROM mail_message_content");
        db.execSQL("DELETE FROM mails_cloud_attachments");
        db.execSQL("DELETE FROM mais_attachlinks");
        db.execSQL("DELETE FROM mais_attachments");

        db.execSQL("DROP TABLE mais_attachments");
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

        // Both tables gain times_downloaded and times_requested, the same counters declared in
        // mails_attachments.
        alterTableMigration(db, "mails_cloud_attachments", "mais_attachlinks");
    }

    /**
     * Issues two ALTER TABLE statements for each name. For mails_cloud_attachments the first is
     * ALTER TABLE mails_cloud_attachments ADD COLUMN times_downloaded INTEGER default 0;, so later
     * inserts that omit these columns store 0.
     */
    private void alterTableMigration(SQLiteDatabase db, String... tables) {
        for(String table: tables) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER default 0;", table, "times_downloaded"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER default 0;", table, "times_requested"));
        }
    }
}

/*
 * Upgrades the schema in one pass. First the folder and mail_message_content tables are rebuilt so
 * that only a fixed set of columns remains. Then accounts gains transport_type, and
 * mails_attachments gains disposition and cid, each filled on every existing row. A rebuild
 * renames the table, creates it anew, copies the listed columns and drops the old copy. Each added
 * column goes through ALTER TABLE and then an UPDATE, so every add must run before its fill.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Migration for alter account table to imap
 */
public class From96To97Imap implements Migration {

    private static final String CREATE_NEW_FOLDER_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS `folder` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `index` INTEGER, `access_type` INTEGER, `account` VARCHAR, `_id` BIGINT, `has_sub_folders` SMALLINT, `last_message_id` VARCHAR, `msg_count` INTEGER, `messages_last_modified` BIGINT, " +
                    "`name` VARCHAR, `full_name` VARCHAR, `order_n` INTEGER, `parent_id` BIGINT, `threads_count` INTEGER, `threads_last_modified` BIGINT, `unread_count` INTEGER, `unread_threads_count` INTEGER, UNIQUE (`account`,`_id`) );";

    /**
     * Columns are copied by name from folder_old. full_name exists only in the new table, so every
     * copied row gets NULL there. Each listed name must exist in the old table or the INSERT
     * fails.
     */
    private static final String FOLDER_COLUMNS_TO_RESTORE = "name, account, parent_id, _id, `index`, has_sub_folders, msg_count, id, order_n, access_type, unread_count, last_message_id, threads_count, unread_threads_count, messages_last_modified, threads_last_modified";

    private static final String CREATE_NEW_CONTENT_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS `mail_message_content` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
            ", `account` VARCHAR , `attachlinks_duedate` VARCHAR , `attachlinks_group_id` VARCHAR , `copy` VARCHAR , `from` VARCHAR " +
            ", `from_full` VARCHAR , `is_flagged` SMALLINT , `is_forwarded` SMALLINT , `is_replied` SMALLINT , `is_unreaded` SMALLINT " +
            ", `let_body_html` VARCHAR , `let_body_plain` VARCHAR , `_id` VARCHAR , `date_full` BIGINT , `next_id` VARCHAR , `prev_id` VARCHAR " +
            ", `reply_all_cc` VARCHAR , `reply_all_to` VARCHAR , `reply_to` VARCHAR , `subject` VARCHAR , `to` VARCHAR , `has_inline` BOOLEAN , `formatted_html_body` VARCHAR , UNIQUE (`account`,`_id`) ) ";

    private static final String CONTENT_COLUMNS_TO_RESTORE = "`id`, `account`, `attachlinks_duedate`, `attachlinks_group_id`, `copy`, `from`, `from_full`, `is_flagged`, `is_forwarded`, " +
            "`is_replied`, `is_unreaded`, `let_body_html`, `let_body_plain`, `_id`, `date_full`, `next_id`, `prev_id`, `reply_all_cc`, `reply_all_to`, `reply_to`, " +
            "`subject`, `to`, `has_inline`, `formatted_html_body`";

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        dropUnusedColumns(db, "folder", CREATE_NEW_FOLDER_TABLE_SQL, FOLDER_COLUMNS_TO_RESTORE);
        dropUnusedColumns(db, "mail_message_content", CREATE_NEW_CONTENT_TABLE_SQL, CONTENT_COLUMNS_TO_RESTORE);
        addColumn(db, "accounts", "transport_type", "VARCHAR");
        // The value is placed into the SQL text as it is, hence the embedded quotes. Every
        // existing account row gets HTTP.
        fillColumn(db, "accounts", "transport_type", "\"HTTP\"");
        addColumn(db, "mails_attachments", "disposition", "VARCHAR");
        fillColumn(db, "mails_attachments", "disposition", "\"ATTACHMENT\"");
        addColumn(db, "mails_attachments", "cid", "VARCHAR");
        fillColumn(db, "mails_attachments", "cid", "\"\"");
    }

    /**
     * There is no WHERE clause, so the value goes into every row. The value is not quoted here, so
     * callers must pass a ready SQL literal.
     */
    private void fillColumn(SQLiteDatabase db, String table, String columnName, String value) {
        db.execSQL(String.format("UPDATE %s SET %s=%s", table, columnName, value));
    }

    private void addColumn(SQLiteDatabase db, String table, String columnName, String sqlType) {
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN `%s` %s;", table, columnName, sqlType));
    }

    /**
     * Keeps only the listed columns by rebuilding the table. Renaming to <table>_old frees the
     * name for the CREATE in target, the rows are copied through the shared column list, and then
     * the old table is dropped. If <table>_old already exists the rename fails, and duplicate
     * (account, _id) pairs make the copy fail on the UNIQUE constraint.
     */
    private void dropUnusedColumns(SQLiteDatabase db, String table, String target, String columns) throws SQLException {
        db.execSQL(String.format("ALTER TABLE %1$s RENAME TO %1$s_old;", table));
        db.execSQL(target);
        // One list serves as both the INSERT target and the SELECT source, so each value lands in
        // the column of the same name. Both lists include id, so row ids are kept.
        db.execSQL(String.format("INSERT INTO %1$s (%2$s) SELECT %2$s FROM %1$s_old;", table, columns));
        db.execSQL(String.format("DROP TABLE %s_old;", table));
    }
}

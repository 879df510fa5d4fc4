/*
 * Adds threads to the schema. mail_message gains a mail_thread_id text column, mail_thread holds
 * one row per thread and account, and mail_thread_representation holds per-folder summary data for
 * a thread. Neither CREATE TABLE uses IF NOT EXISTS, so running this step where either table
 * already exists throws and stops the migration.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "From66To67 migration")
public class From66To67 extends MigrationWithContext implements Migration {

    protected From66To67(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // mail_thread_id is VARCHAR, the same type as the `_id` column of mail_thread. Existing
        // messages get NULL.
        database.execSQL("ALTER TABLE mail_message ADD COLUMN mail_thread_id VARCHAR;");

        // UNIQUE (account, _id) lets the same thread _id appear under different accounts, but only
        // once within one account.
        database.execSQL("CREATE TABLE `mail_thread` (" +
                        "`account` VARCHAR , " +
                        "`_id` VARCHAR , " +
                        "`priority` VARCHAR , " +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                        "`length` INTEGER , " +
                        "UNIQUE (" +
                        "`account`," +
                        "`_id`" +
                        ") " +
                        ") ");

        // Here `_id` is the integer key and there is no `id` column. UNIQUE (mail_thread,
        // folder_id) allows at most one summary row per thread in each folder. `from` and `to` are
        // back-quoted because they are SQL keywords.
        database.execSQL("CREATE TABLE `mail_thread_representation` (" +
                        "`_id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                        "`blind_copy` VARCHAR , " +
                        "`copy` VARCHAR , " +
                        "`date` VARCHAR , " +
                        "`from` VARCHAR , " +
                        "`last` VARCHAR , " +
                        "`changes_payload` BLOB , " +
                        "`mail_thread` INTEGER , " +
                        "`snippet` VARCHAR , " +
                        "`subject` VARCHAR , " +
                        "`to` VARCHAR , " +
                        "`length_flagged` INTEGER , " +
                        "`folder_id` BIGINT , " +
                        "`has_attach` SMALLINT , " +
                        "`is_flagged` SMALLINT , " +
                        "`is_unread` SMALLINT , " +
                        "`changes` INTEGER , " +
                        "`messages_count` INTEGER , " +
                        "`length_unread` INTEGER , " +
                        "UNIQUE (" +
                        "`mail_thread`," +
                        "`folder_id`" +
                        ") " +
                        ") ");
    }
}

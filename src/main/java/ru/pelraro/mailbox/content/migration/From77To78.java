/*
 * Rebuilds mail_thread_representation through a temporary table. It creates
 * mail_thread_representation_temp in the wanted layout, copies every row across, drops the old
 * table and renames the copy. In the new layout, is_forward and is_reply are SMALLINT with no
 * default, unlike the BOOLEAN default 0 columns added by From74To75. The four statements must run
 * in this order; dropping before the copy would lose every row.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From77To78 implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // UNIQUE (folder_id, mail_thread) covers the same pair as the old table, so copied rows
        // cannot clash with each other.
        database.execSQL("CREATE TABLE `mail_thread_representation_temp` (" +
                "`_id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                "`blind_copy` VARCHAR , " +
                "`copy` VARCHAR , " +
                "`date` VARCHAR , " +
                "`length_flagged` INTEGER , " +
                "`folder_id` BIGINT , " +
                "`from` VARCHAR , " +
                "`has_attach` SMALLINT , " +
                "`is_forward` SMALLINT , " +
                "`is_reply` SMALLINT , " +
                "`last` VARCHAR , " +
                "`changes` INTEGER , " +
                "`changes_payload` BLOB , " +
                "`mail_thread` INTEGER , " +
                "`messages_count` INTEGER , " +
                "`snippet` VARCHAR , " +
                "`subject` VARCHAR , " +
                "`to` VARCHAR , " +
                "`length_unread` INTEGER , " +
                "UNIQUE (" +
                "`folder_id`," +
                "`mail_thread`" +
                ") )");
        // `_id` is left out of both column lists, so each copied row gets a new autoincrement key.
        // Example: rows with `_id` 5 and 9 come out numbered from 1 in copy order. Copied columns
        // are named on both sides, so column order in the two tables does not have to match.
        database.execSQL("INSERT INTO mail_thread_representation_temp (" +
                "`blind_copy`, " +
                "`copy`, " +
                "`date`, " +
                "`length_flagged`, " +
                "`folder_id`, " +
                "`from`, " +
                "`has_attach`, " +
                "`is_forward`, " +
                "`is_reply` " +
                " , `last` " +
                " , `changes` " +
                " , `changes_payload`" +
                " , `mail_thread` " +
                " , `messages_count` " +
                " , `snippet` " +
                " , `subject` " +
                " , `to` " +
                " , `length_unread`)" +

                " SELECT " +
                "`blind_copy`, " +
                "`copy`, " +
                "`date`, " +
                "`length_flagged`, " +
                "`folder_id`, " +
                "`from`, " +
                "`has_attach`, " +
                "`is_forward`, " +
                "`is_reply` " +
                " , `last` " +
                " , `changes` " +
                " , `changes_payload`" +
                " , `mail_thread` " +
                " , `messages_count` " +
                " , `snippet` " +
                " , `subject` " +
                " , `to` " +
                " , `length_unread` " +
                "FROM mail_thread_representation;");

        // Reached only after the copy succeeded, because a failing INSERT throws before this line.
        database.execSQL("DROP TABLE mail_thread_representation;");

        // The rename gives the copy the original name and frees the temp name for later use.
        database.execSQL("ALTER TABLE mail_thread_representation_temp RENAME TO mail_thread_representation;");
    }
}

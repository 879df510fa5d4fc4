/*
 * Rebuilds mail_thread_representation through a temporary table. It creates the new layout with a
 * UNIQUE (folder_id, mail_thread) constraint, copies the existing rows, resets change tracking,
 * then drops the old table and renames the copy into its place. The steps must run in this order,
 * because the old table may be dropped only after its rows have been copied.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From79To80 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("CREATE TABLE `mail_thread_representation_temp` (" +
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
                "`changes_payload` VARCHAR , " +
                "`mail_thread` INTEGER , " +
                "`messages_count` INTEGER , " +
                "`snippet` VARCHAR , " +
                "`subject` VARCHAR , " +
                "`to` VARCHAR , " +
                "`length_unread` INTEGER , " +
                "UNIQUE (`folder_id`,`mail_thread`) " +
                ")");

        // _id and changes_payload are left out of the copy, so rows get fresh AUTOINCREMENT ids
        // and start with a null payload. Two source rows sharing folder_id and mail_thread break
        // the UNIQUE constraint and fail the statement.
        db.execSQL("INSERT INTO mail_thread_representation_temp (" +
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
                " ,  `mail_thread` " +
                " , `messages_count` " +
                " , `snippet` " +
                " , `subject` " +
                " , `to` " +
                " , `length_unread`) " +
                "SELECT " +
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
                " , `mail_thread` " +
                " , `messages_count` " +
                " , `snippet` " +
                " , `subject` " +
                " , `to` " +
                " , `length_unread` FROM mail_thread_representation;");

        // Sets every payload to the empty string and clears bit 4 of changes in all rows at once.
        db.execSQL("UPDATE mail_thread_representation_temp " +
                "SET changes_payload = '' , " +
                "changes = " + getUpdateBitStatement("changes", 4,false));
        db.execSQL("DROP TABLE mail_thread_representation;");

        db.execSQL("ALTER TABLE mail_thread_representation_temp RENAME TO mail_thread_representation;");
    }

    /**
     * Builds an SQL expression that sets one bit with (column | (1 << position)) or clears it with
     * (column & ~(1 << position)). Here it yields " ( changes & ( ~ ( 1 << 4 )) ) ", so changes =
     * 21 (binary 10101) becomes 21 & ~16 = 5. Column and position are inserted as text, not bound.
     */
    private String getUpdateBitStatement(String column, int position, boolean set) {
        String changeStatement;
        if (set) {
            changeStatement =  " ( " + column + " | " + "( 1 << " + position +" ))";
        } else {
            String nullityBit = "( ~ ( 1 << " + position + " ))";
            changeStatement = " ( " + column + " & " + nullityBit + " ) ";
        }
        return changeStatement;
    }
}

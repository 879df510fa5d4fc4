/*
 * Deletes the stored content of every message flagged as having attachments, then empties all
 * three attachment tables.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From56To57 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        Cursor cursor = null;
        try {
            // After From54To55, content rows link to messages by server `_id` and account rather
            // than by autoincrement id.
            cursor = db.rawQuery("SELECT mail_message_content.id, " +
                    "mail_message_content.account, " +
                    "mail_message.has_attach " +
                    " FROM mail_message_content INNER JOIN mail_message " +
                    "ON mail_message_content._id = mail_message._id AND " +
                    "mail_message_content.account = mail_message.account", null);
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    // Only a has_attach value of exactly 1 counts; any other value keeps the
                    // content row.
                    boolean hasAttach = cursor.getInt(cursor.getColumnIndex("has_attach")) == 1;
                    if (hasAttach) {
                        db.execSQL("DELETE FROM mail_message_content WHERE id=?", new String[]{id});
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // These tables are emptied whatever the loop found, so attachment rows of messages without
        // the flag are removed as well.
        deleteAllRowsFromTable(db, "mais_attachments");
        deleteAllRowsFromTable(db, "mais_attachlinks");
        deleteAllRowsFromTable(db, "mails_cloud_attachments");
    }

    /**
     * A null where clause makes SQLiteDatabase.delete remove every row.
     */
    private void deleteAllRowsFromTable(SQLiteDatabase db, String table) {
        db.delete(table, null, null);
    }
}

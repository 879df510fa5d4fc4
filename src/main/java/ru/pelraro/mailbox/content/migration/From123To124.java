/*
 * Sets formatted_html_body to an empty string in every mail_message_content row, since a null
 * where clause matches all rows.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From123To124 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("formatted_html_body", "");
        db.update("mail_message_content", contentValues, null, null);
    }
}

/*
 * Adds the webview_width_port and webview_width_land VARCHAR columns to mail_message_content;
 * existing rows hold NULL in both.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From57To58 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // ADD COLUMN fails if the column already exists, so this step cannot run twice on one
        // database.
        db.execSQL("ALTER TABLE 'mail_message_content' ADD COLUMN 'webview_width_port' VARCHAR;");
        db.execSQL("ALTER TABLE 'mail_message_content' ADD COLUMN 'webview_width_land' VARCHAR;");
    }
}

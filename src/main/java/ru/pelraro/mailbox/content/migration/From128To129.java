/*
 * Adds a use_new_send_api BOOLEAN column to configuration with default 0, so existing and new rows
 * start false.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From128To129 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE configuration ADD COLUMN use_new_send_api BOOLEAN default 0;");
    }
}

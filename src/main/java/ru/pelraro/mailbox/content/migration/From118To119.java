/*
 * Adds a check_facebook_installed BOOLEAN column to configuration, defaulting to 1, so existing
 * and new rows start true.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class From118To119 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE configuration ADD COLUMN check_facebook_installed BOOLEAN default 1;");
    }
}

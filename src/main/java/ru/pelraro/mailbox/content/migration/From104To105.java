/*
 * Adds a light_mode_enabled flag to configuration that defaults to 0 for existing rows.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From104To105 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE configuration ADD COLUMN light_mode_enabled BOOLEAN default 0;");
    }
}

/*
 * Adds the nullable BLOB column custom_plate_info to config_plate; existing rows get NULL in it.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From91To92 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE config_plate ADD COLUMN custom_plate_info BLOB;");
    }
}

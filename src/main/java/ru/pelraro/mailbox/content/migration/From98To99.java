/*
 * Adds two TEXT columns, social_type and tracking_url, to config_plate, and existing rows read
 * NULL for both.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From98To99 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE config_plate  ADD COLUMN social_type TEXT;");
        db.execSQL("ALTER TABLE config_plate  ADD COLUMN tracking_url TEXT;");
    }
}

/*
 * Adds a counter_badge_enabled BOOLEAN column to configuration; no default is given, so existing
 * rows read NULL.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From116To117 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE configuration ADD COLUMN counter_badge_enabled BOOLEAN;");
    }
}

/*
 * Adds a behavior_name VARCHAR column to configuration; no default is given, so existing rows hold
 * NULL.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From125To126 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE configuration ADD COLUMN `behavior_name` VARCHAR;" );
    }
}

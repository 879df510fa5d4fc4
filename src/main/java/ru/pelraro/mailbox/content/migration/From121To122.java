/*
 * Adds an allow_disable_ad INTEGER column to configuration with default 1, so rows already present
 * get 1.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From121To122 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE configuration ADD COLUMN `allow_disable_ad` INTEGER DEFAULT 1");
    }
}

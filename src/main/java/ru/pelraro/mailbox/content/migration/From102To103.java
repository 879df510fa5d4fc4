/*
 * Adds a settings_synced integer column to accounts, and existing rows read 0 there.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From102To103 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        String addAccountColumnIfNotExists = "ALTER TABLE `accounts`"
                + " ADD COLUMN `settings_synced` INTEGER DEFAULT 0";
        db.execSQL(addAccountColumnIfNotExists);
    }
}

/*
 * Adds a sender_validator VARCHAR column to advertising_banners, with the default given in the
 * statement applied to existing rows.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From132To133 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE `advertising_banners` ADD COLUMN `sender_validator` VARCHAR default ``;");
    }

}

/*
 * Adds a has_images flag to mail_message_content with a default of 0. It then sets the flag to 1
 * where formatted_html_body contains <img, which SQLite's LIKE matches case-insensitively for
 * ASCII.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From100To101 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE mail_message_content ADD COLUMN `has_images` INTEGER DEFAULT 0");
        db.execSQL("UPDATE mail_message_content " +
                " SET `has_images` = 1" +
                " WHERE `formatted_html_body` LIKE '%<img%'");
    }
}

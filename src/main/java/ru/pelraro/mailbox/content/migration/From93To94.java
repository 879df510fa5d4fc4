/*
 * Adds the column formatted_html_body to mail_message_content; rows already stored get NULL in it.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From93To94 implements Migration {

    private static final String MESSAGE_CONTENT_ALTER_STATEMENT = "ALTER TABLE `mail_message_content` ADD COLUMN `formatted_html_body` VARCHAR";

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL(MESSAGE_CONTENT_ALTER_STATEMENT);
    }
}

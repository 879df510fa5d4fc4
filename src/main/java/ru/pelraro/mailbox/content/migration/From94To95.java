/*
 * Adds has_inline to mail_message_content. SQLite has no boolean storage class, so the declared
 * BOOLEAN gives numeric affinity; existing rows get NULL.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From94To95 implements Migration {

    private static final String MESSAGE_CONTENT_ALTER_STATEMENT = "ALTER TABLE `mail_message_content` ADD COLUMN `has_inline` BOOLEAN";

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL(MESSAGE_CONTENT_ALTER_STATEMENT);
    }
}

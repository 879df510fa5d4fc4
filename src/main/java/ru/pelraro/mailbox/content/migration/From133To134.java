/*
 * Adds a transaction_category VARCHAR column to mail_message and then to
 * mail_thread_representation; the second ALTER runs only if the first succeeds.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From133To134 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE mail_message ADD COLUMN transaction_category VARCHAR;");
        db.execSQL("ALTER TABLE mail_thread_representation ADD COLUMN transaction_category VARCHAR;");
    }
}

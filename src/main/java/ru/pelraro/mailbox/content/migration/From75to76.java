/*
 * Adds a nullable INTEGER thread_has_multiple_messages column to notification. This step needs no
 * Context and implements Migration directly.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From75to76 implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        database.execSQL("ALTER TABLE notification ADD COLUMN thread_has_multiple_messages INTEGER;");
    }
}

/*
 * Contract for a step that deletes surplus rows from an open SQLite database.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public interface Cleaner {

    void cleanUp(SQLiteDatabase db) throws SQLException;
}

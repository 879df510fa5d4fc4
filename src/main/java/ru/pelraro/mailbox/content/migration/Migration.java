/*
 * Contract for one schema step, applied in place to the given database.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public interface Migration {

    void migrate(SQLiteDatabase db) throws SQLException;
}

/*
 * Adds unsubscribe_enabled to configuration only when the column is missing, so a table that
 * already has it is left unchanged.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From110To111 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * from configuration", null);
            // Column names come from the cursor's metadata, so the check works even when
            // configuration has no rows.
            int columnIndex = cursor.getColumnIndex("unsubscribe_enabled");
            if (columnIndex < 0) {
                db.execSQL("ALTER TABLE configuration ADD COLUMN unsubscribe_enabled BOOLEAN;");
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}

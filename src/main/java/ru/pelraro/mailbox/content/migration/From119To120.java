/*
 * Adds an add_contact_footer_enabled BOOLEAN column to configuration; there is no default, so rows
 * already present read NULL.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From119To120 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE configuration ADD COLUMN add_contact_footer_enabled BOOLEAN;");
    }
}

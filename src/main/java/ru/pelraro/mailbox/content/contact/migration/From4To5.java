/*
 * Upgrades to version 5 by deleting every row of contact_phone, keeping the table and its schema.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.migration.Migration;

public class From4To5 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("DELETE FROM 'contact_phone';");
    }
}

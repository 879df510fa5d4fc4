/*
 * Upgrades the contacts database to version 4 by creating the contact_phone table, which holds a
 * contact column, a type and a phone number per row; the existing contact rows are not touched.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From3To4 Contacts DB", logLevel = Level.D)
class From3To4 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        updateContactTable(db);
    }

    private void updateContactTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `contact_phone` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , `contact` BIGINT , `type` INTEGER , `phone_number` VARCHAR );");
    }
}

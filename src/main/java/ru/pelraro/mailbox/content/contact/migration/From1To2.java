/*
 * Upgrades the contact table from version 1 to 2 by adding email_words and name_words columns,
 * then filling them for each existing row from its email and name through Contact's word helpers.
 * The two ALTER statements must run first so that the updates have columns to write into.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From1To2 Contacts DB", logLevel = Level.D)
class From1To2 implements Migration {


    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        String[] insertStatements = new String[]{
                "ALTER TABLE contact ADD COLUMN email_words STRING;",
                "ALTER TABLE contact ADD COLUMN name_words STRING;"};
        for (String statement : insertStatements) {
            // Each statement is run on its own because execSQL executes a single SQL statement.
            db.execSQL(statement);
        }
        setEmailAndNameWords(db);
    }

    /**
     * Walks all rows in _id order; on an empty table moveToFirst returns false and nothing is
     * updated. Each row gets its own UPDATE keyed by its _id.
     */
    private void setEmailAndNameWords(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("contact", null, null, null, null, null, BaseColumns._ID);
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    String email = cursor.getString(cursor.getColumnIndex("email"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    updateContactFilteringWords(db, id, Contact.getEmailWords(email) ,Contact.getNameWords(name));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void updateContactFilteringWords(SQLiteDatabase db, long id, String emailWords, String nameWords) {
        ContentValues values = new ContentValues();
        values.put("email_words", emailWords);
        values.put("name_words", nameWords);
        db.update("contact", values, BaseColumns._ID + "='" + id + "'", null);
    }
}

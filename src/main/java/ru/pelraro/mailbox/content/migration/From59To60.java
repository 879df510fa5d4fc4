/*
 * Maps the stored mail_message priorities onto MailPriority values: an old value of 1 becomes
 * HIGH, 5 becomes LOW, and anything else becomes NORMAL. The NORMAL pass runs first and skips 1
 * and 5, so those rows still hold their old values when the two later passes match them.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = From59To60.LOG_TAG)
public class From59To60 extends MigrationWithContext implements Migration {

    protected static final String LOG_TAG = "From58To59";

    protected From59To60(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // The old values are bound as the strings "1" and "5".
        final String oldHigh = String.valueOf(1);
        final String oldLow = String.valueOf(5);

        ContentValues valueNorm = new ContentValues();
        valueNorm.put("priority", String.valueOf(MailPriority.NORMAL));
        // `priority != ?` is NULL for a NULL priority, so such rows are not updated and stay NULL.
        db.update("mail_message", valueNorm, "priority != ? AND priority != ?", new String[]{oldHigh, oldLow});

        ContentValues valueHi = new ContentValues();
        valueHi.put("priority", String.valueOf(MailPriority.HIGH));
        db.update("mail_message", valueHi, "priority = ? " , new String[]{String.valueOf(oldHigh)});

        ContentValues valueLow = new ContentValues();
        valueLow.put("priority", String.valueOf(MailPriority.LOW));
        // Example: rows holding 1, 3 and 5 end up HIGH, NORMAL and LOW respectively.
        db.update("mail_message", valueLow, "priority = ? ", new String[]{oldLow});
    }

    private void log(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("Select * From 'mail_message'", null);
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String rowId = cursor.getString(cursor.getColumnIndex("_id"));
                    String priority = cursor.getString(cursor.getColumnIndex("priority"));
                }   while (cursor.moveToNext());
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }
}

/*
 * Adds an order_number column to accounts, then numbers the existing accounts 0, 1, 2 and so on in
 * the order the query returns them when sorted by _id. The column must exist before
 * setMailboxProfileOrderNumber runs, because each per-row update writes into it.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From27To28", logLevel = Level.D)
public class From27To28 implements Migration {

	@Override
	public void migrate(SQLiteDatabase database) throws SQLException {
		database.execSQL("ALTER TABLE 'accounts' ADD COLUMN order_number INTEGER;");
		setMailboxProfileOrderNumber(database);
	}

	private void setMailboxProfileOrderNumber(SQLiteDatabase sqLiteDatabase) {
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.query("accounts", null, null, null, null, null,
					"_id");
			if (cursor.moveToFirst()) {
				// The counter starts at 0 and grows by one per row, so three accounts sorting as
				// a, b and c get 0, 1 and 2. An empty table gets no updates.
				int orderNumber = 0;
				do {
					String id = cursor.getString(cursor.getColumnIndex("_id"));
					updateMailboxProfile(sqLiteDatabase, id, orderNumber);
					orderNumber++;
				} while (cursor.moveToNext());
			}
		}
		finally {
			// Runs even when an update throws partway through, so the cursor is released while
			// rows numbered before the failure keep their values.
			if (cursor != null){
				cursor.close();
			}
		}
	}

	private void updateMailboxProfile(SQLiteDatabase sqLiteDatabase,
                                      String mailboxProfileId, int orderNumber) {
        final ContentValues values = new ContentValues();
        values.put("order_number", orderNumber);
        sqLiteDatabase.update("accounts",
				values,
				"_id=?",
				new String[]{String.valueOf(mailboxProfileId)});
	}

}

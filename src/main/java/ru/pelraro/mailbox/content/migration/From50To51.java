/*
 * Adds a changes column to mail_message and moves each account's unread_count from the accounts
 * table into the data manager. It then rebuilds accounts with only _id, type and order_number. The
 * counter move must come before the rebuild, because the rebuild drops the unread_count column it
 * reads.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From50To51")
public class From50To51 extends MigrationWithContext implements Migration {

    public From50To51(final Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN 'changes' INTEGER;");
        moveCounter(getContext(), db);
        alterTablProfile(db);
    }

    /**
     * Walks every accounts row in _id order and passes its login and unread count to
     * CommonDataManager.setUnreadCount. An empty table never obtains the data manager, and the
     * cursor is closed in finally.
     */
    private void moveCounter(final Context context, final SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("accounts", null, null, null, null, null, "_id");
            if (cursor.moveToFirst()) {
                final CommonDataManager dataManager = CommonDataManager.from(getContext());
                do {
                    String login = cursor.getString(cursor.getColumnIndex("_id"));
                    int count = cursor.getInt(cursor.getColumnIndex("unread_count"));
                    dataManager.setUnreadCount(context, login, count);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rebuilds the table by copy and rename. The new table makes _id the primary key, so two
     * existing rows with the same _id make the INSERT fail.
     */
    private void alterTablProfile(SQLiteDatabase db) {
        String tempTableName = "tempTable";
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + tempTableName + "` (`_id` VARCHAR " +
                ", `type` VARCHAR " +
                ", `order_number` INTEGER " +
                ", PRIMARY KEY (`_id`) " +
                ");");

        db.execSQL("INSERT INTO '" + tempTableName + "' ( _id, type, order_number )" +
                " SELECT _id, type, order_number FROM 'accounts';");

        db.execSQL("DROP TABLE accounts;");
        db.execSQL("ALTER TABLE " + tempTableName + " RENAME TO accounts;");
    }
}

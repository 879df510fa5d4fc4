/*
 * Rebuilds the accounts table with only the _id, type, order_number and unread_count columns,
 * going through a temporary backup table; any other column and its data are dropped.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From46To47")
public class From46To47 implements Migration {
    @Override
    public void migrate(final SQLiteDatabase db) throws SQLException {
        db.execSQL("create temporary table accounts_backup(_id, type, order_number, unread_count);");
        db.execSQL("insert into accounts_backup select _id, type, order_number, unread_count from accounts;");
        db.execSQL("drop table accounts;");
        // The new table declares no column types, keys or constraints, so each column keeps the
        // values exactly as copied.
        db.execSQL("create table accounts(_id, type, order_number, unread_count);");
        db.execSQL("insert into accounts select _id, type, order_number, unread_count from accounts_backup;");
        db.execSQL("drop table accounts_backup;");
	}
}

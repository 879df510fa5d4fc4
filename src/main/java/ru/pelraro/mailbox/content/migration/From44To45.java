/*
 * Adds an order_index column to filters_table; existing filter rows hold NULL there, since the
 * added column has no default.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "From44To45")
public class From44To45 implements Migration {
    @Override
    public void migrate(final SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE 'filters_table' add column order_index SMALLINT;");
    }
}

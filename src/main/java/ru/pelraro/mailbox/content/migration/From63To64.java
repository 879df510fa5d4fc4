/*
 * Adds a close_timestamp column to advertising_banners, then sets allowed_folders to 'ALL' in
 * every advertising_settings row.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From63To64")
public class From63To64 extends MigrationWithContext implements Migration {

    protected From63To64(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // The two steps touch different tables, so their order does not matter. Existing banners
        // get NULL in the new column.
        addNewColumn(database);
        changeValue(database);
    }

    private void addNewColumn(SQLiteDatabase database) throws SQLException {
        database.execSQL("ALTER TABLE 'advertising_banners' add column close_timestamp BIGINT;");
    }

    private void changeValue(SQLiteDatabase database) throws SQLException {
        // There is no WHERE clause, so any earlier folder list is replaced in every row.
        database.execSQL("UPDATE 'advertising_settings' SET 'allowed_folders' = 'ALL';");
    }
}

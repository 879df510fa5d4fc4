/*
 * Adds four nullable VARCHAR columns to mail_message: snippet_index, from_full_index,
 * to_full_index and theme_index.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "From65To66 migration")
public class From65To66 extends MigrationWithContext implements Migration {

    protected From65To66(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // Each ALTER adds one column, since SQLite allows only one per statement. Existing
        // messages get NULL in every new column.
        database.execSQL("ALTER TABLE 'mail_message' add column snippet_index VARCHAR;");
        database.execSQL("ALTER TABLE 'mail_message' add column from_full_index VARCHAR;");
        database.execSQL("ALTER TABLE 'mail_message' add column to_full_index VARCHAR;");
        database.execSQL("ALTER TABLE 'mail_message' add column theme_index VARCHAR;");
    }
}

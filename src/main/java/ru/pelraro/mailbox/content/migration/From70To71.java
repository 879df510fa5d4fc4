/*
 * Adds threads_count and unread_threads_count INTEGER columns to folder.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "From70To71")
public class From70To71 extends MigrationWithContext implements Migration {

    protected From70To71(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // Neither column has a default, so existing folders hold NULL, not 0, until something
        // writes them.
        database.execSQL("ALTER TABLE 'folder' ADD COLUMN threads_count INTEGER");
        database.execSQL("ALTER TABLE 'folder' ADD COLUMN unread_threads_count INTEGER");
    }
}

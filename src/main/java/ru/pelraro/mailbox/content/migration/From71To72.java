/*
 * Adds a nullable thread_id text column to notification.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From71To72 extends MigrationWithContext implements Migration {

    protected From71To72(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // Existing notifications get NULL for thread_id.
        database.execSQL("ALTER TABLE notification ADD COLUMN thread_id VARCHAR;");
    }
}

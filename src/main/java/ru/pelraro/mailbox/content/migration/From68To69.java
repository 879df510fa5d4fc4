/*
 * Adds a nullable BIGINT original_body_len column to mais_attachments.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "From68To69")
public class From68To69 extends MigrationWithContext implements Migration {

    protected From68To69(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // ALTER ADD COLUMN leaves existing data as it is; every existing attachment row reads NULL
        // in the new column.
        database.execSQL("ALTER TABLE mais_attachments ADD COLUMN original_body_len BIGINT;");
    }
}

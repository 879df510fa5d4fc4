/*
 * Adds is_reply and is_forward flags to mail_thread_representation, both defaulting to 0.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From74To75 migration")
public class From74To75 extends MigrationWithContext implements Migration {

    protected From74To75(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // SQLite has no BOOLEAN type; the column gets numeric affinity, and existing rows read 0.
        database.execSQL("ALTER TABLE mail_thread_representation add column is_reply BOOLEAN default 0;");
        database.execSQL("ALTER TABLE mail_thread_representation add column is_forward BOOLEAN default 0;");
    }
}

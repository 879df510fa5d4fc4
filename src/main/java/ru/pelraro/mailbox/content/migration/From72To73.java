/*
 * Adds messages_last_modified and threads_last_modified INTEGER columns to folder, and
 * mail_thread_last_modified to mail_thread. Each new column is then set to 1 in every existing
 * row.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From72To73 extends MigrationWithContext implements Migration {

    protected From72To73(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        database.execSQL("ALTER TABLE folder ADD COLUMN messages_last_modified INTEGER;");
        // Each UPDATE follows its ALTER, so existing rows hold 1 instead of NULL. Rows inserted
        // later get NULL unless the insert sets the column.
        database.execSQL("UPDATE folder SET messages_last_modified = 1;");

        database.execSQL("ALTER TABLE folder ADD COLUMN threads_last_modified INTEGER;");
        database.execSQL("UPDATE folder SET threads_last_modified = 1;");

        // mail_thread must already exist here; From66To67 creates it.
        database.execSQL("ALTER TABLE mail_thread ADD COLUMN mail_thread_last_modified INTEGER;");
        database.execSQL("UPDATE mail_thread SET mail_thread_last_modified = 1;");
    }
}

/*
 * Creates the notification table if it is absent, with an auto-increment _id and one row allowed
 * per pair of message_id and profile_id.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From48To49")
public class From48To49 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // A second insert with the same message_id and profile_id breaks the UNIQUE constraint;
        // because both columns are nullable, rows where either one is NULL never collide under
        // SQLite's rules.
        db.execSQL("CREATE TABLE IF NOT EXISTS `notification` (" +
                "`subject` VARCHAR " +
                ", `snippet` VARCHAR " +
                ", `sender` VARCHAR " +
                ", `message_id` VARCHAR " +
                ", `time` BIGINT " +
                ", `folder_id` BIGINT " +
                ", `has_attachments` SMALLINT " +
                ", `_id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                ", `counter` INTEGER " +
                ", `counter_account` INTEGER " +
                ", `important` SMALLINT " +
                ", `profile_id` VARCHAR " +
                ", UNIQUE (`message_id`,`profile_id`) " +
                ")");
    }
}

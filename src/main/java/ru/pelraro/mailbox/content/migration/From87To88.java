/*
 * Resets the configuration table and adds config_plate. Dropping configuration discards its rows,
 * and the DROP throws if the table is absent. config_plate is created without IF NOT EXISTS, so
 * the migration throws if that table already exists.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From87To88 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("DROP TABLE configuration");
        db.execSQL("CREATE TABLE IF NOT EXISTS `configuration` (`id` BIGINT " +
                ", `suggests_from_am` SMALLINT " +
                ", `am_types` VARCHAR " +
                ", `am_domains` VARCHAR " +
                ", `smart_lock_enabled` SMALLINT " +
                ", PRIMARY KEY (`id`) ) ");
        db.execSQL("CREATE TABLE `config_plate` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                ", `type` VARCHAR " +
                ", `index` BIGINT " +
                ", `counter` BIGINT " +
                ", `content_id` BIGINT " +
                ",UNIQUE (`id`) )");
    }
}

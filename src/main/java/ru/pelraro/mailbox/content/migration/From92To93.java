/*
 * Recreates configuration and config_plate empty. config_plate gains non_unique_type_id, img_url,
 * summary, btn_text and domains_string next to custom_plate_info. Both DROP statements lack IF
 * EXISTS, so each table must exist, and all their rows are lost.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From92To93 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("DROP TABLE configuration");
        db.execSQL("DROP TABLE config_plate");

        db.execSQL("CREATE TABLE IF NOT EXISTS `configuration` (`id` BIGINT " +
                ", `suggests_from_am` SMALLINT " +
                ", `am_types` VARCHAR " +
                ", `am_domains` VARCHAR " +
                ", `smart_lock_enabled` SMALLINT " +
                ", PRIMARY KEY (`id`) ) ");
        // A plain CREATE TABLE is valid here only because the DROP above has just removed the
        // table.
        db.execSQL("CREATE TABLE `config_plate` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                ", `type` VARCHAR " +
                ",`non_unique_type_id` VARCHAR " +
                ",`img_url` VARCHAR " +
                ",`summary` VARCHAR " +
                ",`btn_text` VARCHAR " +
                ",`domains_string` VARCHAR " +
                ",`custom_plate_info` BLOB " +
                ", `index` BIGINT " +
                ", `counter` BIGINT " +
                ", `content_id` BIGINT " +
                ",UNIQUE (`id`) )");
    }
}

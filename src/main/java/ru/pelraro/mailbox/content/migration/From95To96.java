/*
 * Recreates configuration and config_plate empty, with the same columns as From92To93, and adds a
 * string_entries table. string_entries holds a key and value with locale, country code, height,
 * width, orientation and content_id columns.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From95To96 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // Both drops require the tables to exist and discard all their rows.
        db.execSQL("DROP TABLE configuration");
        db.execSQL("DROP TABLE config_plate");

        db.execSQL("CREATE TABLE IF NOT EXISTS `configuration` (`id` BIGINT " +
                ", `suggests_from_am` SMALLINT " +
                ", `am_types` VARCHAR " +
                ", `am_domains` VARCHAR " +
                ", `smart_lock_enabled` SMALLINT " +
                ", PRIMARY KEY (`id`) ) ");
        db.execSQL("CREATE TABLE `config_plate` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                ", `type` VARCHAR " +
                ",`non_unique_type_id` VARCHAR " +
                ",`img_url` VARCHAR " +
                ",`summary` VARCHAR " +
                ",`btn_text` VARCHAR " +
                ",`domains_string` VARCHAR " +
                ",`custom_plate_info` BLOB " +
                ",`index` BIGINT " +
                ", `counter` BIGINT " +
                ", `content_id` BIGINT " +
                ",UNIQUE (`id`) )");
        // Created without IF NOT EXISTS, so the migration throws if string_entries already exists.
        db.execSQL("CREATE TABLE `string_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                ", `string_key` VARCHAR " +
                ",`string_value` VARCHAR " +
                ",`string_locale` VARCHAR " +
                ",`country_code` VARCHAR " +
                ",`height` VARCHAR " +
                ",`width` VARCHAR " +
                ",`orientation` VARCHAR " +
                ",`content_id` BIGINT " +
                ",UNIQUE (`id`) )");
    }
}

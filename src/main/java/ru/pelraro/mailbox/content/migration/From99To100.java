/*
 * Adds a drawables_res column to configuration and creates the drawable_entries table.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From99To100 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE configuration ADD COLUMN drawables_res BIGINT;");
        // This CREATE has no IF NOT EXISTS, so it throws when drawable_entries already exists.
        db.execSQL("CREATE TABLE `drawable_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                ", `drawable_key` VARCHAR " +
                ",`drawable_url_value` VARCHAR " +
                ",`screen_size_type` VARCHAR " +
                ",`content_id` BIGINT " +
                ",UNIQUE (`id`) " +
                ")");
    }
}

/*
 * Removes the avatar column from profile_data by renaming the table, creating it again without
 * that column, copying the rows and dropping the renamed copy. The steps must run in this order:
 * the copy reads from profile_data_old, and it needs the new table to exist first.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From126To127 implements Migration {

    private static final String PROFILE_DATA_TABLE_NAME = "profile_data";
    private static final String OLD_POSTFIX = "old";

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        renameTable(db);
        createTable(db);
        copyData(db);
        deleteOldTable(db);
    }

    private void renameTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE `" + PROFILE_DATA_TABLE_NAME + "` RENAME TO `" + PROFILE_DATA_TABLE_NAME + '_' + OLD_POSTFIX + "`");
    }

    private void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `profile_data` (`birthdate` BIGINT , `email` VARCHAR , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `is_phone_verified` SMALLINT , `name` VARCHAR , `phone` VARCHAR , `surname` VARCHAR )");
    }

    private void copyData(SQLiteDatabase db) {
        // The INSERT has no column list, so the columns are selected in the new table's declared
        // order; _id values are kept.
        db.execSQL("INSERT INTO `profile_data` SELECT `birthdate`, `email`, `_id`, `is_phone_verified`, `name`, `phone`, `surname` FROM `" + PROFILE_DATA_TABLE_NAME + '_' + OLD_POSTFIX + '`');
    }

    private void deleteOldTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `" + PROFILE_DATA_TABLE_NAME + '_' + OLD_POSTFIX + '`');
    }
}

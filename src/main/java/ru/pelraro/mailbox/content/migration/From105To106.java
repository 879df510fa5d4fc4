/*
 * Adds a type column to ads_mediation and rebuilds advertising_banners with only id,
 * can_be_closed, close_timestamp and content. The steps run as rename, create, copy and drop in
 * that order. The old table must move aside before the new one can take its name, and it is
 * dropped only after its rows are copied.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From105To106 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE `ads_mediation` ADD COLUMN `type` " + "TEXT" + ";");
        renameTable(db);
        createTable(db);
        copyData(db);
        deleteOldTable(db);
    }

    private void renameTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE `advertising_banners` RENAME TO `advertising_banners_" + OLD_POSTFIX + "`");
    }

    private void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `advertising_banners` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `can_be_closed` SMALLINT , `close_timestamp` BIGINT, `content` BIGINT)");
    }

    /**
     * The INSERT has no column list, so the SELECT order must match the new table's column order
     * exactly.
     */
    private void copyData(SQLiteDatabase db) {
        db.execSQL("INSERT INTO `advertising_banners`" +
                " SELECT `id`, `can_be_closed`, `close_timestamp`, `content` FROM `advertising_banners_" + OLD_POSTFIX + "`"
        );
    }

    private void deleteOldTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `advertising_banners_" + OLD_POSTFIX + "`");
    }

    private static final String OLD_POSTFIX = "old";
}

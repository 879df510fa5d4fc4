/*
 * Rebuilds a table under a new definition. The existing table is renamed to its name plus _old,
 * then recreated from getCreateTableSql. Data is copied across and the renamed table is dropped.
 * Subclasses supply only the create statement, which must recreate the table under its original
 * name.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.sql.SQLException;
import java.util.Set;

import ru.pelraro.mailbox.content.SqliteDatabases;

abstract class DropColumnMigration implements Migration {

    private static final String OLD_POSTFIX = "old";

    private String mTableName;
    private String mTempTable;

    public DropColumnMigration(String tableName) {
        mTableName = tableName;
        mTempTable = mTableName + "_" + OLD_POSTFIX;
    }

    private void renameTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE `" + mTableName + "` RENAME TO `" + mTempTable + "`");
    }

    private void deleteOldTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `" + mTempTable + "`");
    }

    public abstract String getCreateTableSql();

    private void createTable(SQLiteDatabase db) {
        db.execSQL(getCreateTableSql());
    }

    private void copyData(SQLiteDatabase db) {
        // The column set is read for mTableName after it was recreated, so it reflects the new
        // definition, and the INSERT copies only those columns out of the renamed table.
        Set<String> oldFields = SqliteDatabases.getTableColumns(db, mTableName);
        db.execSQL("INSERT INTO `" + mTableName + "` (" + TextUtils.join(", ", oldFields) + ") SELECT " + TextUtils.join(", ", oldFields) + " FROM `" + mTempTable + "`");
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // Renaming must come first because the new table reuses the name, and the copy has to
        // finish before the old table is dropped.
        renameTable(db);
        createTable(db);
        copyData(db);
        deleteOldTable(db);
    }
}

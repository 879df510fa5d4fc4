package ru.pelraro.mailbox.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.HashSet;
import java.util.Set;

public class SqliteDatabases {

    public static Set<String> getTableColumns(SQLiteDatabase db, Class<?> entityClass) {
        return getTableColumns(db, DatabaseTableConfig.extractTableName(entityClass));
    }

    public static Set<String> getTableColumns(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(`" + tableName + "`)", null);
        Set<String> columns;
        try {
            columns = new HashSet<String>();
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                // Each name is wrapped in backticks, e.g. column id becomes "`id`", so callers
                // must compare against quoted names. A table that does not exist yields no rows
                // and an empty set.
                columns.add("`" + cursor.getString(nameIndex) + "`");
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        return columns;
    }

}

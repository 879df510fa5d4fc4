/*
 * Creates the filter tables: filters_table, with an account column on each filter, and
 * filter_conditions_table, which holds named values tagged with a filter_id. Both use IF NOT
 * EXISTS, so a table that is already present is left unchanged, and filters are created before
 * their conditions.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "From43To44")
public class From43To44 implements Migration {
    
    @Override
    public void migrate(final SQLiteDatabase db) throws SQLException {
        onCreateFilter(db);
        onCreateFilterCondition(db);
    }


    private void onCreateFilterCondition(SQLiteDatabase db)
    {

        StringBuilder createBuilder = new StringBuilder();
        createBuilder.append("CREATE TABLE IF NOT EXISTS `filter_conditions_table` (");
        createBuilder.append("`value` VARCHAR ");
        createBuilder.append(", `filter_id` VARCHAR ");
        // id auto-increments as the primary key, while filter_id is plain text with no declared
        // link to filters_table.
        createBuilder.append(", `id` INTEGER PRIMARY KEY AUTOINCREMENT ");
        createBuilder.append(", `name` VARCHAR ");
        createBuilder.append(") ");

        db.execSQL(createBuilder.toString());

    }

    private void onCreateFilter(SQLiteDatabase db)
    {
        StringBuilder createBuilder = new StringBuilder();
        createBuilder.append("CREATE TABLE IF NOT EXISTS `filters_table` (");
        createBuilder.append("`_id` VARCHAR ");
        createBuilder.append(", `dest_folder` BIGINT ");
        createBuilder.append(", `dest_folder_name` VARCHAR ");
        createBuilder.append(", `account` VARCHAR ");
        createBuilder.append(", `from` VARCHAR ");
        createBuilder.append(", `is_enabled` SMALLINT ");
        createBuilder.append(", `id` INTEGER PRIMARY KEY AUTOINCREMENT ");
        createBuilder.append(", `mark_read` SMALLINT ");
        // Because id alone is already the primary key, this pair constraint never rejects a row
        // that the key would accept.
        createBuilder.append(", UNIQUE (`id`, `account`) ");
        createBuilder.append(") ");

        db.execSQL(createBuilder.toString());
    }
    
}

/*
 * Adds four columns to configuration: smart_lock_enabled and suggests_from_am as INTEGER, and
 * am_domains and am_types as TEXT. Existing rows get NULL in each new column.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From80To81 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        StringBuilder addColumnStatement = new StringBuilder();
        addColumnStatement.append("ALTER TABLE").append(" ")
                .append("configuration").append(" ")
                .append("ADD COLUMN").append(" ")
                .append("smart_lock_enabled INTEGER;");

        db.execSQL(addColumnStatement.toString());

        // Each column needs its own statement because SQLite's ALTER TABLE adds one column at a
        // time; running this again fails, since the first column already exists.
        addColumnStatement = new StringBuilder();
        addColumnStatement.append("ALTER TABLE").append(" ")
                .append("configuration").append(" ")
                .append("ADD COLUMN").append(" ")
                .append("suggests_from_am INTEGER;");

        db.execSQL(addColumnStatement.toString());

        addColumnStatement = new StringBuilder();
        addColumnStatement.append("ALTER TABLE").append(" ")
                .append("configuration").append(" ")
                .append("ADD COLUMN").append(" ")
                .append("am_domains TEXT;");

        db.execSQL(addColumnStatement.toString());

        addColumnStatement = new StringBuilder();
        addColumnStatement.append("ALTER TABLE").append(" ")
                .append("configuration").append(" ")
                .append("ADD COLUMN").append(" ")
                .append("am_types TEXT;");

        db.execSQL(addColumnStatement.toString());
    }
}

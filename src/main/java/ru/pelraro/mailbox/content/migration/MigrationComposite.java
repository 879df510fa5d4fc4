/*
 * Runs several migrations as one by calling each child's migrate on the same database in insertion
 * order. An exception from a child stops the run and skips the remaining children.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MigrationComposite implements Migration {

    private final Collection<Migration> mChildren;

    public MigrationComposite() {
        mChildren = new ArrayList<Migration>();
    }

    public MigrationComposite(List<Migration> list) {
        // The list is copied, so later changes to the caller's list do not affect this composite.
        mChildren = new ArrayList<Migration>(list);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        for (Migration migration : mChildren) {
            migration.migrate(db);
        }
    }

    public void addChild(Migration migration) {
        mChildren.add(migration);
    }
}

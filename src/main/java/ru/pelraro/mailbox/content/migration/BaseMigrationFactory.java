/*
 * Base for factories that build a Migration for an old-to-new schema version pair, with a Context
 * held by MigrationWithContext.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;

public abstract class BaseMigrationFactory extends MigrationWithContext {

    public BaseMigrationFactory(Context context) {
        super(context);
    }

    public abstract Migration createMigration(int oldVersion, int newVersion) throws IllegalArgumentException;

}

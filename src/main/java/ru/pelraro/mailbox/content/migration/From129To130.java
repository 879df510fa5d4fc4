/*
 * Drops the configuration, config_plate, string_entries and drawable_entries tables, then sets the
 * stored config timestamp to -1 through BaseSettingsActivity.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.fragments.settings.BaseSettingsActivity;

public class From129To130 extends MigrationWithContext implements Migration {

    private static final String CONFIGURATION_TABLE_NAME = "configuration";
    private static final String PLATE_TABLE_NAME = "config_plate";
    private static final String STRING_RES_ENTRY_TABLE_NAME = "string_entries";
    private static final String DRAWABLE_RES_ENTRY_TABLE_NAME = "drawable_entries";

    protected From129To130(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // Plain DROP TABLE without IF EXISTS throws if any of the four tables is missing, which
        // ends the migration before the timestamp is reset.
        db.execSQL("DROP TABLE " + CONFIGURATION_TABLE_NAME + ';');
        db.execSQL("DROP TABLE " + PLATE_TABLE_NAME + ';');
        db.execSQL("DROP TABLE " + STRING_RES_ENTRY_TABLE_NAME + ';');
        db.execSQL("DROP TABLE " + DRAWABLE_RES_ENTRY_TABLE_NAME + ';');
        BaseSettingsActivity.setConfigTimestamp(getContext(), -1l);
    }
}

/*
 * Moves the app-rating counters and flags from the separate "apprater" preferences file into the
 * default shared preferences; the database is not touched. Missing source values are written as 0
 * or false, so all five keys end up present in the default preferences.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

public class From86To87 extends MigrationWithContext implements Migration {
    public static final String PREF_NAME_APPRATER = "apprater";
    protected From86To87(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(PREF_NAME_APPRATER, Context.MODE_PRIVATE);
        SharedPreferences newPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // All five values go through one editor. apply() updates memory at once and writes to disk
        // asynchronously.
        newPrefs.edit()
                .putLong("launch_count", sharedPreferences.getLong("launch_count", 0L))
                .putLong("platform_independent_date_firstlaunch", sharedPreferences.getLong("platform_independent_date_firstlaunch", 0L))
                .putBoolean("saw_rate_dialog", sharedPreferences.getBoolean("saw_rate_dialog", false))
                .putBoolean("show_dialog_after_update", sharedPreferences.getBoolean("show_dialog_after_update", false))
                .putBoolean("manual_launch ", sharedPreferences.getBoolean("manual_launch ", false))
                .apply();
    }
}

/*
 * Carries two values in the default preferences over to newer keys. The run count after update is
 * copied to runs_count_after_update_imm, and the threads plate flag becomes a count of times
 * shown. Missing keys read as 0 and false.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

public class From89To90 extends MigrationWithContext implements Migration{

    protected From89To90(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int runsCount = prefs.getInt("runs_count_after_update", 0);
        prefs.edit().putInt("runs_count_after_update_imm", runsCount).apply();
        boolean plateIsShowing = prefs.getBoolean("threads_plate_is_showing", false);
        // true becomes 1 and false becomes 0, so a plate that was showing counts as shown once.
        prefs.edit().putInt("threads_plate_secret_prefs_key_times_shown", plateIsShowing ? 1 : 0).apply();

    }
}

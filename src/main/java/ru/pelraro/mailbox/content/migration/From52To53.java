/*
 * Rewrites a stored attachment-prefetch choice of WIFI to NEVER; any other choice, and an unset
 * key that defaults to NEVER, are left as they are.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From52To53")
public class From52To53 extends MigrationWithContext implements Migration {

    public From52To53(final Context context) {
        super(context);
    }


    @Override
    public void migrate(final SQLiteDatabase db) throws SQLException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // valueOf needs the stored text to match a PrefetchAttach constant name exactly; any other
        // string throws IllegalArgumentException out of migrate.
        BaseSettingsActivity.PrefetchAttach prefetchAttach = BaseSettingsActivity.PrefetchAttach
                .valueOf(prefs.getString("prefs_key_prefetch_attach", "NEVER"));
        if (prefetchAttach == BaseSettingsActivity.PrefetchAttach.WIFI) {
            // This is reached only for WIFI, so afterwards the preference holds NEVER.
            PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit()
                    .putString("prefs_key_prefetch_attach", "NEVER")
                    .apply();
        }
    }

}

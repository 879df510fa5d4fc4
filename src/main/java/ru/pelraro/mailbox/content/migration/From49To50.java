/*
 * Removes the preference_scheme_new_mail_api key from the default shared preferences and leaves
 * the database untouched.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From49To50")
public class From49To50 extends MigrationWithContext implements Migration {

    /**
     * The constructor is protected, so only this package or a subclass can create the migration.
     */
    protected From49To50(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // The preferences are looked up through the application context of the supplied context.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext()
                .getApplicationContext());
        prefs.edit().remove("ru.pelraro.preference_scheme_new_mail_api").apply();
    }
}

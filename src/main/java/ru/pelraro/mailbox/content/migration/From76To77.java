/*
 * Uppercases the stored push_sound preference. The database argument is not used, so this step
 * changes only SharedPreferences.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import tormail.mail.ru.R;

public class From76To77 extends MigrationWithContext implements Migration {

    protected From76To77(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        final SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When push_sound is missing, the app's default string resource is used, so the default
        // itself gets stored in uppercase.
        final String preference = sPref.getString(
                "push_sound",
                getContext().getString(R.string.prefs_push_sound_default));
        // Example: 'chime' becomes 'CHIME'. toUpperCase without a locale follows the device
        // default locale.
        final String upperCase = preference == null ? null : preference.toUpperCase();
        // apply() writes in the background and is outside any database transaction.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .putString("push_sound", upperCase)
                .apply();
    }
}

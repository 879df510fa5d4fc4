/*
 * Moves the stored app version from the rating_dialog_appVersion preference to app_version and
 * removes both old keys; the database is not touched.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

public class From61To62 extends MigrationWithContext implements Migration {
    static final String PROPERTY_APP_VERSION_PREV_1 = "rating_dialog_appVersion";
    static final String PROPERTY_APP_VERSION_PREV_2 = "appVersion";

    public From61To62(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key gives 0, which is still written to app_version.
        long appVersion = pref.getLong(PROPERTY_APP_VERSION_PREV_1, 0);

        SharedPreferences.Editor edit = pref.edit();
        edit.putLong("app_version", appVersion);
        edit.remove(PROPERTY_APP_VERSION_PREV_1);
        // This key is removed without its value being read.
        edit.remove(PROPERTY_APP_VERSION_PREV_2);
        edit.apply();
    }
}

/*
 * Re-runs From122To123 for users whose push_sound is FILE but whose preferences lack
 * push_sound_file_name, a key From122To123 writes only after a successful copy. Users already
 * migrated, or not using a file sound, are left alone.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.sql.SQLException;

public class From124To125 extends MigrationWithContext implements Migration {
    public From124To125(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String currentSound = preferences.getString("push_sound", "");
        if (TextUtils.equals(currentSound, "FILE")) {
            if (!preferences.contains("push_sound_file_name")) {
                new From122To123(getContext()).migrate(db);
            }
        }
    }
}

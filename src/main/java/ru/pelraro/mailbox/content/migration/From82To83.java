/*
 * Rewrites the push do-not-disturb preferences without touching the database. The old
 * round-the-clock flag becomes an inverted do-not-disturb flag, the mode is set to SILENT, and the
 * stored from and to borders are swapped.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

public class From82To83 extends MigrationWithContext implements Migration {

    static final String PREFS_KEY_PUSH_DISTURB_MODE = "prefs_key_push_disturb_mode";
    static final String KEY_PREF_PUSH_DONT_DISTURB = "push_dont_disturb";
    static final String KEY_PREF_PUSH_BORDER_FROM = "push_border_from";
    static final String KEY_PREF_PUSH_BORDER_TO = "push_border_to";
    static final String KEY_PREF_PUSH_BORDER_ROUND_THE_CLOCK = "push_border_all_time";
    static final String SILENT_MODE = "SILENT";


    /**
     * Defaults used only when a border was never stored; after the swap they end up reversed.
     */
    private long oldFromBorder = 2304L;
    private long oldToBorder = 5632L;

    protected From82To83(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        migrateToDontDisturbMode(preferences);
        swapTimeRange(preferences);
    }

    private void migrateToDontDisturbMode(SharedPreferences preferences) {
        // A missing flag reads as false, so a user with no stored flag gets do-not-disturb turned
        // on.
        boolean silentTimeWasSet = preferences.getBoolean(KEY_PREF_PUSH_BORDER_ROUND_THE_CLOCK, false);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the later edit in swapTimeRange already sees this change.
        preferences.edit()
                .putBoolean(KEY_PREF_PUSH_DONT_DISTURB, !silentTimeWasSet)
                .remove(KEY_PREF_PUSH_BORDER_ROUND_THE_CLOCK)
                .apply();
    }

    /**
     * Swaps the two borders: a stored from of 100 and to of 200 become from 200 and to 100. With
     * nothing stored, from becomes 5632 and to becomes 2304.
     */
    private void swapTimeRange(SharedPreferences preferences) {
        long oldStart = preferences.getLong(KEY_PREF_PUSH_BORDER_FROM, oldFromBorder);
        long oldEnd = preferences.getLong(KEY_PREF_PUSH_BORDER_TO, oldToBorder);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFS_KEY_PUSH_DISTURB_MODE, SILENT_MODE);
        editor.putLong(KEY_PREF_PUSH_BORDER_FROM, oldEnd)
                .putLong(KEY_PREF_PUSH_BORDER_TO, oldStart)
                .apply();
    }

}

/*
 * Keeps a plate's shown count, closed flag and app version in the default shared preferences,
 * under keys prefixed with a criteria string. The values are read once in the constructor and
 * written back together by save.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PlateState {
    private final String timesShownKey;
    private final String closedKey;
    private final String versionKey;

    private int timesShown;
    private boolean closed;
    private int appVersion;

    private SharedPreferences preferences;

    /**
     * Criteria "x" gives the keys "x_times_shown", "x_plate_closed" and "x_plate_app_version".
     * Missing keys default to 0 shows, not closed, and version 21880.
     */
    public PlateState(Context context, String criteria) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        timesShownKey = criteria + "_times_shown";
        closedKey = criteria + "_plate_closed";
        versionKey = criteria + "_plate_app_version";
        appVersion = preferences.getInt(versionKey, 21880);
        timesShown = preferences.getInt(timesShownKey, 0);
        closed = preferences.getBoolean(closedKey, false);
    }

    /**
     * The setters change memory only, and nothing is stored until save or reactivate runs.
     */
    public void setTimesShown(int timesShown) {
        this.timesShown = timesShown;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void reactivate() {
        this.closed = false;
        save();
    }

    /**
     * apply writes all three values in one edit.
     */
    public void save() {
        preferences.edit()
                .putInt(timesShownKey, timesShown)
                .putBoolean(closedKey, closed)
                .putInt(versionKey, appVersion).apply();
    }
}

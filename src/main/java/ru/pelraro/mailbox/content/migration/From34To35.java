/*
 * Converts the time preferences push_border_from and push_border_to in the default
 * SharedPreferences into values built by TimePreference.encodeTime. It then refreshes push, sound
 * and notification settings through BaseSettingsActivity. Any Throwable from these steps is caught
 * and both keys are removed, so a failure drops the settings instead of aborting the migration.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.sql.SQLException;
import java.util.Calendar;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.TimePreference;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "Migration_34_to_35", logLevel = Level.V)
public class From34To35 extends MigrationWithContext implements Migration {

	public From34To35(Context context) {
		super(context);
	}

	@Override
	public void migrate(SQLiteDatabase sqLiteDatabase) throws SQLException {
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			upgradeTimePreference(preferences, "push_border_from", "push_border_start");
			upgradeTimePreference(preferences, "push_border_to", "push_border_end");
			BaseSettingsActivity.updatePushSettings(getContext());
			BaseSettingsActivity.updateSoundSettings(getContext());
			BaseSettingsActivity.updateNotificationSettings(getContext());
		} catch (Throwable e) {
			// This also runs when only a later settings refresh fails, so a key converted a moment
			// earlier is removed as well.
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("push_border_from").remove("push_border_to").apply();
		}
	}

	protected void upgradeTimePreference(final SharedPreferences preferences, final String newKey, final String nonNativeOldKey){
		String oldKey = nonNativeOldKey;
		// From API 14 on, the value is read from and written back to the same key, replacing its
		// String with a long. Below that level it is read from the separate push_border_start or
		// push_border_end key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			oldKey = newKey;
		}
		if (!preferences.contains(oldKey)){
			return;
		}

		try{
			String oldValue = preferences.getString(oldKey, null);
			if (!TextUtils.isEmpty(oldValue)){
				// Splits at the first colon, so "07:45" gives hours 7 and minutes 45. Malformed
				// text makes parsing throw, and that exception reaches the handler in migrate.
				int hours = Integer.parseInt(getHours(oldValue));
				int minutes = Integer.parseInt(getMinutes(oldValue));
				long newTime = TimePreference.encodeTime(hours, minutes);
				preferences.edit().putLong(newKey, newTime).apply();
			}
		}
		catch (final ClassCastException e){
			Long oldValue = preferences.getLong(oldKey, 0);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(oldValue);
			long newTime = TimePreference.encodeTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			preferences.edit().putLong(newKey, newTime).apply();
		}
	}

	private String getMinutes(String time) {
		return time.substring(time.indexOf(":")+1);
	}

	private String getHours(String time) {
		return time.substring(0, time.indexOf(":"));
	}
}

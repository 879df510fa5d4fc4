/*
 * Sets the tutorial_edit_menu_key flag to true in the default shared preferences and leaves the
 * database alone; the context from MigrationWithContext is what reaches those preferences.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "From40To41")
public class From40To41 extends MigrationWithContext implements Migration {

	public From40To41(final Context context) {
		super(context);
	}

	/**
	 * The write is queued with apply(), so migrate returns before it reaches disk.
	 */
	@Override
	public void migrate(final SQLiteDatabase db) throws SQLException {
		//reset first run tutorials
		PreferenceManager.getDefaultSharedPreferences(getContext())
				.edit()
				.putBoolean("tutorial_edit_menu_key", true)
				.apply();
	}
}

/*
 * Copies settings between keys in the default SharedPreferences and ignores the database. The
 * constructor fills mPrefConverters with one converter per setting, and migrate runs them in list
 * order. Each converter checks that its source key exists, reads it with the expected type and
 * writes the result under its target key with its own apply(). Source keys are left in place. Most
 * converters copy a boolean or string unchanged, and three anonymous ones reshape the value.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "Migration_31_to_32", logLevel = Level.V)
public class From31To32 extends MigrationWithContext implements Migration {

    private static final String KEY_PREF_PUSH_PRIVACY_SENDER = "push_privacy_sender";

    private static final String KEY_PREF_PUSH_PRIVACY_SUBJECT = "push_privacy_subject";

    /**
     * Filled only in the constructor and only read by migrate.
     */
    private final List<PrefConverter> mPrefConverters = new ArrayList<>();

	public From31To32(Context context) {
		super(context);



		// Constructor arguments are (newKey, oldKey). This converter reads
		// preference_screen_rotation and writes screen_rotation, and every entry in this list
		// follows the same direction: the second string is read and the first is written.
		mPrefConverters.add(new BooleanToBooleanConverter("screen_rotation", "preference_screen_rotation"));
		mPrefConverters.add(new StringToStringConverter("subscript", "preference_mail_subscript"));
		mPrefConverters.add(new PrefConverter("storage_size", "preference_cache_size") {
			@Override
			void convert(Context context) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				if (preferences.contains(mOldKey)){
					// The default 25 is never returned, because contains() has already confirmed
					// the key exists.
					int oldStorageSize = preferences.getInt(mOldKey, 25);
					// Converts bytes to whole megabytes with integer division: 26214400 / 1024 /
					// 1024 = 25, and 1048575 gives 0. The result is stored as a String, not an
					// int.
					int newStorageSize = oldStorageSize / 1024 / 1024;
					preferences.edit().putString(mNewKey, newStorageSize + "").apply();
				}
			}
		});
        mPrefConverters.add(new BooleanToBooleanConverter("push_filtration_social", "preference_push_disale_soc_network"));
		mPrefConverters.add(new BooleanToBooleanConverter("push_vibration", "preference_push_vibration"));
		mPrefConverters.add(new PrefConverter("push_sound", "preference_push_sound_uri") {
			@Override
			void convert(Context context) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				if (preferences.contains(mOldKey)){
					// Copies the stored URI text unchanged; a stored empty string is copied as
					// empty.
					String oldUri = preferences.getString(mOldKey, "");
					preferences.edit().putString(mNewKey, oldUri).apply();
				}
			}
		});
        mPrefConverters.add(new BooleanToBooleanConverter(KEY_PREF_PUSH_PRIVACY_SUBJECT, "preference_push_private_subject_of_letter"));
        mPrefConverters.add(new BooleanToBooleanConverter(KEY_PREF_PUSH_PRIVACY_SENDER, "preference_push_private_hide_sender"));
		mPrefConverters.add(new BooleanToBooleanConverter("push", "preference_push"));
		mPrefConverters.add(new BooleanToBooleanConverter("push_border_all_time", "preference_push_all_time"));
        mPrefConverters.add(new BooleanToBooleanConverter("push_border_all_time", "preference_push_all_time"));

		mPrefConverters.add(new PrefConverter("push_border_from", "preference_push_time") {
			@Override
			void convert(Context context) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				if (preferences.contains(mOldKey)){
					String oldUri = preferences.getString(mOldKey, "");
					// Only a value containing a dash is split, at its first dash, so "22:00-08:00"
					// gives "22:00" and "08:00". A value without a dash writes nothing.
					if (oldUri.contains("-")){
						String from = getFrom(oldUri);
						String to = getTo(oldUri);

						// Both halves are applied in one edit. The second target key,
						// push_border_to, is fixed in code rather than taken from the constructor.
						preferences.edit().putString(mNewKey, from)
								.putString("push_border_to", to)
								.apply();
					}
				}
			}

			private String getTo(String oldUri) {
				return oldUri.substring(oldUri.indexOf("-") + 1);
			}

			private String getFrom(String oldUri) {
				return oldUri.substring(0, oldUri.indexOf("-"));
			}
		});

	}

	@Override
	public void migrate(SQLiteDatabase sqLiteDatabase) throws SQLException {
		// Converters run independently, so a missing source key skips only that one setting.
		for (PrefConverter converter: mPrefConverters){
			converter.convert(getContext());
		}
	}

	/**
	 * Subclasses read mOldKey and write mNewKey inside convert(Context), using the default
	 * preferences of the given context.
	 */
	abstract static class PrefConverter {
		final String mOldKey;
		final String mNewKey;

		/**
		 * newKey comes first and oldKey second; swapping the arguments at a call site would
		 * reverse the copy direction.
		 */
		public PrefConverter(String newKey, String oldKey) {
			mOldKey = oldKey;
			mNewKey = newKey;
		}

		abstract void convert(Context context);
	}

	static final class BooleanToBooleanConverter extends PrefConverter {

		public BooleanToBooleanConverter(String newKey, String oldKey) {
			super(newKey, oldKey);
		}

		@Override
		void convert(Context context) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (preferences.contains(mOldKey)){
				// The false default is unreachable after the contains() check.
				boolean oldEnable = preferences.getBoolean(mOldKey, false);
				preferences.edit().putBoolean(mNewKey, oldEnable).apply();
			}
		}
	}

	static final class StringToStringConverter extends PrefConverter {

		public StringToStringConverter(String newKey, String oldKey) {
			super(newKey, oldKey);
		}

		@Override
		void convert(Context context) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (preferences.contains(mOldKey)){
				String oldValue = preferences.getString(mOldKey, "");
				preferences.edit().putString(mNewKey, oldValue).apply();
			}
		}

	}



}

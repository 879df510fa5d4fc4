/*
 * On any broadcast it received, it rewrites the stored "subscript" preference with a default built
 * from string resources, unless the "subscript_changed" flag is set. Resources are resolved when
 * the broadcast arrives, so the default matches the configuration current at that time.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import tormail.mail.ru.R;

public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing flag reads as false, so it counts as not changed and the default is written.
		boolean isSubscriptChangedByUser = prefs.getBoolean("subscript_changed", false);

		if (!isSubscriptChangedByUser) {
			SharedPreferences.Editor editor = prefs.edit();
			String defaultValue = context.getString(R.string.default_subscript,  context.getString(R.string.default_subscript_app_name));
			editor.putString("subscript", defaultValue);
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background.
			editor.apply();
		}
    }
}

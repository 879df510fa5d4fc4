/*
 * Overrides the measured connection quality with a value from the default shared preferences,
 * applied at construction and again whenever that key changes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.MailRuConnectionClassManager;

public class PreferenceConnectionClassManager extends MailRuConnectionClassManager
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
	protected PreferenceConnectionClassManager(@NonNull Context context,
			@NonNull NetworkInfoProvider networkInfoProvider)
	{
		super(context, networkInfoProvider);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		pref.registerOnSharedPreferenceChangeListener(this);

		// Applies the stored value once here, since the listener fires only on later changes.
		onSharedPreferenceChanged(pref, "test_signal_quality");
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if ("test_signal_quality".equals(key))
		{
			// A missing value gives UNKNOWN; a stored string that is not a ConnectionQuality
			// constant makes valueOf throw IllegalArgumentException.
			ConnectionQuality newCQ = ConnectionQuality
					.valueOf(sharedPreferences.getString(key, ConnectionQuality.UNKNOWN.name()));
			if (getCurrentQuality() != newCQ)
				setCurrentQuality(newCQ);
		}
	}
}

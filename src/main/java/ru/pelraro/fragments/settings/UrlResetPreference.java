/*
 * Shows as its summary a URL built from a scheme and a host stored in the default shared
 * preferences, under keys derived from this preference's key, and clears both entries on click.
 * The summary is recomputed on every getSummary call, so calling notifyChanged after the values
 * change is enough to refresh the row. All three constructors install the same listeners.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class UrlResetPreference extends Preference {

    public UrlResetPreference(Context context) {
        super(context);
        setupListeners();
    }

    public UrlResetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    public UrlResetPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListeners();
    }

    private void setupListeners() {
        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.getKey().equals("ru.pelraro.preference_scheme_" + getKey()) ||
                        preference.getKey().equals("ru.pelraro.preference_host_" + getKey())) {
                    notifyChanged();
                }
                return true;
            }
        });
        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (preference.getKey().equals(getKey())) {
                    // For key "k" the entries are "ru.pelraro.preference_scheme_k" and
                    // "ru.pelraro.preference_host_k"; getSummary reads the same two.
                    String schemePrefKey = "ru.pelraro.preference_scheme_" + getKey();
                    String hostPrefKey = "ru.pelraro.preference_host_" + getKey();
                    // apply writes to disk asynchronously, but the in-memory preferences change at
                    // once, so the summary redrawn by notifyChanged already sees both entries
                    // gone.
                    SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    prefEditor
                            .remove(schemePrefKey)
                            .remove(hostPrefKey)
                            .apply();
                    notifyChanged();
                }
                return true;
            }
        });
    }

    @Override
    public CharSequence getSummary() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String schemePrefKey = "ru.pelraro.preference_scheme_" + getKey();
        String hostPrefKey = "ru.pelraro.preference_host_" + getKey();
        String currentScheme = preferences.getString(schemePrefKey, null);
        String currentHost = preferences.getString(hostPrefKey, null);
        return new Uri.Builder()
                .scheme(currentScheme)
                .encodedAuthority(currentHost)
                .build()
                .toString();
    }
}

/*
 * Screen for the do-not-disturb settings, built from an XML preference list with an on/off switch
 * above it. The list is shown only while the switch is on, starting from the stored value. Each
 * switch flip and each change to the disturb-mode preference logs an action event. Opening the
 * screen logs one view event.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.CompoundButton;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;

public class PushDontDisturbSettingsActivity extends SwitchActivity {
    @Analytics
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_dont_disturb_preference);
        setTitle(R.string.mapp_set_notif_dont_disturb);
        // The switch view must exist before its stored value is read on the next line.
        addSwitchView();

        setListVisible(getStoredValue());
        // The listener always returns true, so the new mode is always accepted. It only adds
        // logging to the change.
        findPreference("prefs_key_push_disturb_mode")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Analytics
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Map<String, String> params = new LinkedHashMap<String, String>();
                        params.put("State", String.valueOf(newValue));
                        if (!((Object) PushDontDisturbSettingsActivity.this instanceof DetachedContext)) {
                            AnalyticsLoggerProvider.getAnalyticsLogger(PushDontDisturbSettingsActivity.this).logEvent("Notifications_DoNotDisturb_Action", params);
                        }
                        // Returning false here would reject the change and the preference would
                        // not be updated.
                        return true;
                    }
                });

        // The view event is sent with an empty parameter map.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Notifications_DoNotDisturb_View", params);
        }
    }

    @Analytics
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The base class handles the switch first; this override only updates visibility and logs.
        super.onCheckedChanged(compoundButton, isChecked);

        setListVisible(isChecked);

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("State", String.valueOf(isChecked));
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Notifications_DoNotDisturb_Action", params);
        }
    }

    private void setListVisible(boolean visible) {
        if (visible) {
            getListView().setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the list but keeps its layout space, so the screen does not shift
            // when the switch changes.
            getListView().setVisibility(View.INVISIBLE);
        }
    }
}

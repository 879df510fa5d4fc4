/*
 * Shows one boolean setting as a switch added above the preference list. The setting is stored
 * under the key given in the intent. Each flip of the switch is written straight to the screen's
 * shared preferences. updatePushScreen reads the stored value back into the switch and enables or
 * disables the matching preference. Subclasses call initPreferences once the preference screen and
 * its list view exist, because both the switch and the key lookup need them.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import tormail.mail.ru.R;

/**
 * A settings screen headed by a switch that turns the whole screen's setting on or off. The key,
 * title and default of the switch come from the extras {@code extra_key}, {@code extra_title} and
 * {@code extra_default_value} of the intent that opens the screen.
 */
public abstract class SwitchActivity extends BaseSettingsActivity implements CompoundButton.OnCheckedChangeListener {

    private Switch mSwitch;
    private String mKey;
    private boolean mDefaultValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKey = getIntent().getStringExtra("extra_key");
        // Without this extra, a key that was never stored reads as off.
        mDefaultValue = getIntent().getBooleanExtra("extra_default_value", false);
        String title = getIntent().getStringExtra("extra_title");
        if (title != null) {
            setTitle(title);
        }
    }

    /**
     * Puts the switch above the list of preferences.
     */
    protected void addSwitchView() {
        // The switch becomes the first child of the list view's parent, so it sits above the list.
        // The list view must already be attached to a ViewGroup.
        mSwitch = new Switch(this);
        mSwitch.setText(getTitle());
        int padding = getResources().getDimensionPixelSize(R.dimen.dropdown_item_padding);
        mSwitch.setPadding(padding, padding, padding, padding);
        mSwitch.setChecked(getStoredValue());
        mSwitch.setOnCheckedChangeListener(this);
        ((ViewGroup) getListView().getParent()).addView(mSwitch, 0);
    }

    /**
     * Called after {@link #addSwitchView()}: sets the switch and the preferences from the stored
     * value.
     */
    protected void initPreferences() {
        // addSwitchView runs first because updatePushScreen uses mSwitch. If no preference has the
        // switch's key, the switch still shows the stored value but nothing is enabled or
        // disabled.
        addSwitchView();
        Preference preference = getPreferenceScreen().findPreference(mKey);
        if (preference != null) {
            updatePushScreen(preference);
        }
    }

    public CompoundButton getPushSwitch() {
        return mSwitch;
    }

    protected boolean getStoredValue() {
        return getPreferenceScreen().getSharedPreferences().getBoolean(mKey, mDefaultValue);
    }

    protected boolean isPushEnabled() {
        return getStoredValue();
    }

    /**
     * The switch no longer shows the stored value, as after a change made on another screen.
     */
    protected boolean isPushScreenUpdateRequired() {
        // A null switch means addSwitchView has not run yet, so no update is reported.
        return mSwitch != null && mSwitch.isChecked() != getStoredValue();
    }

    protected void updatePushScreen(Preference preference) {
        boolean stored = getStoredValue();
        // The listener is detached while the value is set, so this change from code does not reach
        // onCheckedChanged and write the same value back.
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setChecked(stored);
        mSwitch.setOnCheckedChangeListener(this);
        preference.setEnabled(stored);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // apply() writes to disk in the background, but the new value is readable from the
        // preferences object at once.
        getPreferenceScreen().getSharedPreferences().edit().putBoolean(mKey, isChecked).apply();
    }

    protected String getDontDisturbSummary(SharedPreferences preferences, Context context) {
        // With do-not-disturb off, the "off" text shows whatever the mode is. Otherwise SILENT
        // gets its own text and any other mode gets the "don't show" text.
        if (!preferences.getBoolean("push_dont_disturb", false)) {
            return context.getString(R.string.settings_state_off);
        }
        PushDisturbMode mode = PushSettingsActivity.getDisturbMode(context);
        return context.getString(mode == PushDisturbMode.SILENT ? R.string.push_disturb_silent : R.string.push_disturb_dont_show);
    }

    protected String getFiltrationSummary(boolean enabled, Context context) {
        return context.getString(enabled ? R.string.settings_state_on : R.string.settings_state_off);
    }

    protected void showNoConnectionError(Context context) {
        Toast.makeText(context, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
    }

    protected void showNotRegisteredError(Context context) {
        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
    }
}

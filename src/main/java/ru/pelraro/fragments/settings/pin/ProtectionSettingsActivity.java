/*
 * Runs the settings screen for app PIN protection, keeping its checkboxes and timeout list in step
 * with the PinStorage that CommonDataManager supplies. Turning the PIN on does not tick the box
 * straight away: it starts PinChangeActivity, and the box is ticked only when that activity
 * returns RESULT_OK for SET_PIN, after which notification privacy is tightened. Turning it off
 * clears the PIN, unticks fingerprint, re-reads the timeout and relaxes notification privacy. The
 * fingerprint option stays on screen only when its permission is granted and FingerprintChecker
 * reports it available. Static helpers let other code read PIN and fingerprint state, the stored
 * timeout and the last-entered time.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.ListPreference;
import ru.pelraro.fragments.settings.PushSettingsActivity;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

import tormail.mail.ru.R;

import unnamed.FingerprintChecker;
import unnamed.PinStorage;

@LogConfig(logLevel = Level.D, logTag = "ProtectionSettingsActivity")
public class ProtectionSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before every findPreference call below, because those keys are defined in
        // this XML; without it the lookups return null and the casts and listener setup fail.
        addPreferencesFromResource(R.xml.protection_preference);
        setTitle(PinProtectionPreference.getTitleRes(this));
        initTimeoutPreference();
        setupPreferenceListeners();
        setPinEnabledPreference(isPinEnabled(this));
        if (Permission.USE_FINGERPRINT.isGranted(this)) {
            updateFingerprintPreference(true);
        } else {
            // Below M a permission can't be requested at runtime, so a missing grant removes the
            // fingerprint option at once; from M on, the decision waits for
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                updateFingerprintPreference(false);
            } else {
                Permission.USE_FINGERPRINT.request(this, RequestCode.GET_FINGERPRINT_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RequestCode.GET_FINGERPRINT_PERMISSION.id()) {
            // A value of 0 is PackageManager.PERMISSION_GRANTED; an empty result array, as from a
            // cancelled request, counts as denied and removes the option.
            updateFingerprintPreference(grantResults.length > 0 && grantResults[0] == 0);
        }
    }

    /**
     * Either shows the stored fingerprint flag or removes the checkbox from the screen; once
     * removed, findPreference returns null for its key, which is why disablePinProtection checks
     * for null.
     */
    private void updateFingerprintPreference(boolean visible) {
        CheckBoxPreference fingerprint = (CheckBoxPreference) findPreference("app_protection_fingerprint_enable");

        if (visible && FingerprintChecker.isAvailable(this)) {
            fingerprint.setChecked(isFingerprintEnabled(getApplicationContext()));
        } else {
            getPreferenceScreen().removePreference(fingerprint);
        }
    }

    private PinStorage getPinStorage() {
        return CommonDataManager.from(this).getPinStorage();
    }

    private void setupPreferenceListeners() {
        findPreference("app_protection_pin_enable")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if ((Boolean) newValue) {
                            // checked later in onActivityResult once a PIN has been set
                            launchSetPin();
                            return false;
                        }
                        // Returning true lets the checkbox untick, after the PIN and its dependent
                        // settings have been cleared.
                        disablePinProtection();
                        return true;
                    }
                });
        findPreference("app_protection_pin_change")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        launchChangePin();
                        return true;
                    }
                });
        findPreference("app_protection_pin_lock_timeout")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The value is an enum constant name such as "MIN5", since
                        // initTimeoutPreference sets it from name() and getTimeoutSummary parses
                        // it with valueOf.
                        String pinTimeoutAsStr = (String) newValue;
                        savePinTimeout(pinTimeoutAsStr);
                        preference.setSummary(getTimeoutSummary(pinTimeoutAsStr));
                        // The stored last-entered time is set to -1 on every timeout change.
                        clearLastEnteredTime();
                        return true;
                    }
                });
        CheckBoxPreference fingerprint = (CheckBoxPreference) findPreference("app_protection_fingerprint_enable");
        fingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                // Returning true lets the checkbox show the new state; only the flag in PinStorage
                // is written here.
                getPinStorage().setFingerprintEnabled((boolean) newValue);
                return true;
            }
        });
    }

    /**
     * Setting and changing the PIN use the same activity and action and differ only in title and
     * request code; onActivityResult reacts only to SET_PIN, so a finished change leaves the
     * checkbox and notifications as they were.
     */
    private void launchSetPin() {
        Intent i = new Intent(this, PinChangeActivity.class);
        i.setAction("action_set_pin");
        i.putExtra("pin_change_extra_key_title", R.string.set_pin);
        startActivityForResult(i, RequestCode.SET_PIN.id());
    }

    private void disablePinProtection() {
        getPinStorage().clearPin();
        CheckBoxPreference fingerprint = (CheckBoxPreference) findPreference("app_protection_fingerprint_enable");
        if (fingerprint != null) {
            fingerprint.setChecked(false);
        }
        initTimeoutPreference();
        updateNotificationPrivacy(true);
    }

    private void launchChangePin() {
        Intent i = new Intent(this, PinChangeActivity.class);
        i.setAction("action_set_pin");
        i.putExtra("pin_change_extra_key_title", R.string.change_pin);
        startActivityForResult(i, RequestCode.CHANGE_PIN.id());
    }

    /**
     * The static readers go through the application context, so callers may pass any Context.
     */
    public static boolean isPinEnabled(Context applicationContext) {
        return CommonDataManager.from(applicationContext.getApplicationContext()).getPinStorage().isPinEnabled();
    }

    public static boolean isFingerprintEnabled(Context applicationContext) {
        return CommonDataManager.from(applicationContext.getApplicationContext()).getPinStorage().isFingerprintEnabled();
    }

    public static long getLastEnteredTime(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Returns -99 when nothing has been stored, which is distinct from the -1 that
        // resetLastEnteredTime writes.
        return sp.getLong("app_protection_pin_last_entered_time", -99L);
    }

    public static void resetLastEnteredTime(Context applicationContext) {
        setLastEnteredTime(applicationContext, -1);
    }

    public static void setLastEnteredTime(Context applicationContext, long lastEnteredTime) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("app_protection_pin_last_entered_time", lastEnteredTime);
        editor.apply();
    }

    /**
     * Shows the stored timeout, defaulting to MIN1. For example, a stored "MIN5" sets the list
     * value to "MIN5" and a summary built from the lowercased 5-minute label. It is also called
     * after disabling the PIN, so the list reflects what storage now holds.
     */
    private void initTimeoutPreference() {
        PinExpiredTimeout pinExpiredTimeout = getPinExpiredTimeout(this);
        ListPreference timeout = (ListPreference) findPreference("app_protection_pin_lock_timeout");
        timeout.setValue(pinExpiredTimeout.name());
        timeout.setSummary(getTimeoutSummary(timeout.getValue()));
    }

    private String getTimeoutSummary(String timeout) {
        // valueOf throws IllegalArgumentException for any string that is not a constant name, so
        // the list's entry values must match the enum names exactly.
        return PinExpiredTimeout.valueOf(timeout).getSummary(this);
    }

    private void clearLastEnteredTime() {
        resetLastEnteredTime(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful SET_PIN ticks the box; a cancelled set-PIN flow leaves it unticked, as
        // the change listener returned false.
        if (RequestCode.from(requestCode) == RequestCode.SET_PIN && resultCode == Activity.RESULT_OK) {
            setPinEnabledPreference(true);
            clearLastEnteredTime();
            updateNotificationPrivacy(false);
        }
    }

    /**
     * restore is true when the PIN is turned off and false when it is turned on. Below Lollipop
     * the sender and subject privacy flags are set to !restore, so enabling the PIN hides both; on
     * later versions those flags are left alone. In every case notifications are refreshed and a
     * snackbar names the new privacy level.
     */
    private void updateNotificationPrivacy(final boolean restore) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            PushSettingsActivity.setPrivacySender(this, !restore);
            PushSettingsActivity.setPrivacySubject(this, !restore);
        }
        ShowNotificationTask.refreshNotifications(this);
        showSnackbar(getString(restore ? R.string.notification_privacy_set_to_public : R.string.notification_privacy_set_to_secret));
    }

    private void showSnackbar(String text) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProtectionSettingsActivity.this, PushSettingsActivity.class);
                intent.putExtra("extra_key", "push");
                intent.putExtra("extra_title", getString(R.string.mapp_set_notif));
                intent.putExtra("extra_default_value", getResources().getBoolean(R.bool.push_preference_default));
                startActivity(intent);
            }
        };
        // The snackbar's action opens PushSettingsActivity with the push preference extras, so the
        // user can adjust the notification settings just changed.
        Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).setAction(getString(R.string.settings_label), onClickListener).show();
    }

    private void setPinEnabledPreference(boolean value) {
        ((CheckBoxPreference) findPreference("app_protection_pin_enable")).setChecked(value);
    }

    public static PinExpiredTimeout getPinExpiredTimeout(Context context) {
        String timeout = CommonDataManager.from(context).getPinStorage().getPinTimeout();
        // A missing stored value gives MIN1; a stored string that is not a constant name makes
        // valueOf throw.
        return timeout == null ? PinExpiredTimeout.MIN1 : PinExpiredTimeout.valueOf(timeout);
    }

    private void savePinTimeout(String timeout) {
        getPinStorage().setPinTimeout(timeout);
    }

    /**
     * Each constant pairs a label with a lock timeout in milliseconds: 60000 is one minute, 300000
     * five, 900000 fifteen and 1800000 thirty. PinStorage keeps the constant's name, not the
     * number.
     */
    public enum PinExpiredTimeout {
        IMMEDIATELY(R.string.lock_immediately, 0L),
        MIN1(R.string.lock_1min, 60000L),
        MIN5(R.string.lock_5min, 300000L),
        MIN15(R.string.lock_15min, 900000L),
        MIN30(R.string.lock_30min, 1800000L);
        private final int mStringId;
        private final long mTimeout;

        PinExpiredTimeout(int stringId, long timeout) {
            mStringId = stringId;
            mTimeout = timeout;
        }

        public String getSummary(Context context) {
            // The label is lowercased with the default locale and inserted into the
            // pin_lock_timeout_summary format.
            return context.getString(R.string.pin_lock_timeout_summary, context.getString(mStringId).toLowerCase());
        }

        public long getTimeout() {
            return mTimeout;
        }

    }
}

/*
 * A settings row that opens PIN protection. With a PIN already set, it first sends the user
 * through PIN validation in PinChangeActivity; otherwise it opens ProtectionSettingsActivity
 * directly. Its title mentions fingerprints only when the permission is granted and fingerprint
 * use is enabled, and the title is recomputed each time the row is bound.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

import unnamed.FingerprintHelper;

public class PinProtectionPreference extends Preference {

    public PinProtectionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinProtectionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinProtectionPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onBindView(View view) {
        // The title is set before super.onBindView so the bound view shows the current one.
        setTitle(getTitleRes(getContext()));
        super.onBindView(view);
    }

    public static int getTitleRes(Context context) {
        return Permission.USE_FINGERPRINT.isGranted(context) && FingerprintHelper.isFingerprintEnabled(context)
                ? R.string.pin_protection_and_finger
                : R.string.pin_protection;
    }

    @Override
    protected void onClick() {
        // Both branches cast the context to Activity, so this preference must be hosted directly
        // in an activity.
        if (ProtectionSettingsActivity.isPinEnabled(getContext())) {
            openPinChange();
        } else {
            openSettings();
        }
    }

    private void openSettings() {
        final Intent intent = new Intent(getContext(), ProtectionSettingsActivity.class);
        ((Activity) getContext()).startActivity(intent);

    }

    /**
     * The validation result arrives at the hosting activity under
     * VALIDATE_PIN_BEFORE_ENTER_SETTINGS; the title extra sets the toolbar title of
     * PinChangeActivity.
     */
    private void openPinChange() {
        Intent intent = new Intent((Activity) getContext(), PinChangeActivity.class);
        intent.setAction("action_validate_pin");
        intent.putExtra("pin_change_extra_key_title", R.string.pin_protection);
        ((Activity) getContext()).startActivityForResult(intent, RequestCode.VALIDATE_PIN_BEFORE_ENTER_SETTINGS.id());
    }
}

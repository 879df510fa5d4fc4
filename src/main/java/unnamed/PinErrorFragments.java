/*
 * Chooses which pin entry fragment to show. Each factory asks isFingerprintUsable once. It returns
 * the fingerprint variant only when the fingerprint setting is on and the device reports
 * fingerprint hardware, and the plain pin variant otherwise.
 */
package unnamed;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;

/**
 * Picks the pin entry screen: with fingerprint unlock on and possible, the one that also listens
 * for a fingerprint.
 */
public class PinErrorFragments {

    private PinErrorFragments() {
    }

    /**
     * The first screen of a pin check.
     */
    public static BasePinFragment newInstance(Context context) {
        // Gives exactly what create(context) gives.
        return create(context);
    }

    /**
     * The pin check screen again, as after the lock-out time.
     */
    public static BasePinFragment create(Context context) {
        return isFingerprintUsable(context) ? new FingerprintPinFragment() : new ValidatePinFragment();
    }

    /**
     * The screen after a wrong pin, with the number of wrong tries so far.
     */
    public static BasePinFragment create(Context context, int failedAttempts) {
        return isFingerprintUsable(context)
                ? FingerprintPinErrorFragment.newInstance(failedAttempts)
                : PinErrorFragment.newInstance(failedAttempts);
    }

    /**
     * Both must hold: the setting alone is not enough on a device without a fingerprint sensor.
     */
    private static boolean isFingerprintUsable(Context context) {
        return ProtectionSettingsActivity.isFingerprintEnabled(context)
                && FingerprintManagerCompat.from(context).isHardwareDetected();
    }
}

package unnamed;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Whether the device can unlock the app by fingerprint: it has a reader and a finger enrolled.
 */
public class FingerprintChecker {

    private FingerprintChecker() {
    }

    public static boolean isAvailable(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}

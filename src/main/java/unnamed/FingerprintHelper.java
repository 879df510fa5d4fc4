package unnamed;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Whether the device has a fingerprint reader the app could use.
 */
public class FingerprintHelper {

    private FingerprintHelper() {
    }

    public static boolean isFingerprintEnabled(Context context) {
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }
}

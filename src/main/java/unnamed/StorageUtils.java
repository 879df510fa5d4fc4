/*
 * Reads the external storage state, turning a runtime failure of the platform call into an unknown
 * state.
 */
package unnamed;

import android.os.Environment;

public class StorageUtils {

    private StorageUtils() {
    }

    /**
     * The state of the primary external storage; "unknown" when it can't be read.
     */
    public static String getExternalStorageState() {
        try {
            return Environment.getExternalStorageState();
        } catch (RuntimeException e) {
            return Environment.MEDIA_UNKNOWN;
        }
    }
}

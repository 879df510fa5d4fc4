/*
 * Static pass-through to Environment's external storage state; any exception it throws reaches the
 * caller.
 */
package unnamed;

import android.os.Environment;

/**
 * The state of the shared external storage.
 */
public class StorageStateProvider {

    private StorageStateProvider() {
    }

    public static String getExternalStorageState() {
        return Environment.getExternalStorageState();
    }
}

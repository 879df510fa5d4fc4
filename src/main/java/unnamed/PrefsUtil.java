/*
 * Static checks for running on API 19 or later and for a package being installed; the package
 * lookup requests signatures and passes false as its error result.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PrefsUtil {

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        return PackageRequests.create(context).hasPackage(packageName, PackageManager.GET_SIGNATURES).returnOnError(false).get();
    }
}

/*
 * Builds the user agent string sent with the video player's media requests.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Helpers of the video player.
 */
public class PlayerUtil {

    private PlayerUtil() {
    }

    /**
     * "name/version (Linux;Android release) VideoPlayer", the user agent of the media requests.
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version shows as "?", e.g. "Mail/? (Linux;Android
            // 9) VideoPlayer"; a null version name prints as "null".
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") VideoPlayer";
    }
}

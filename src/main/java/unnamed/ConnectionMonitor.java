/*
 * Stateless helper: converts the build timestamp of the system image into a calendar year, using
 * the device's default time zone.
 */
package unnamed;

import android.os.Build;

import java.util.Calendar;

/**
 * Device facts the image requests report to the server.
 */
public class ConnectionMonitor {

    private ConnectionMonitor() {
    }

    /**
     * The year the device's system image was built.
     */
    public static int getDeviceYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Build.TIME);
        return calendar.get(Calendar.YEAR);
    }
}

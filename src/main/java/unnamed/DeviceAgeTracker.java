/*
 * Computes the age once, as the calendar years between the system build time and now, and caches
 * it in a volatile static.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.util.Calendar;

/**
 * Age of the device in whole years, counted from the build date of its system; -1 until init has
 * run.
 */
public class DeviceAgeTracker {

    private static volatile int sAge = -1;

    private DeviceAgeTracker() {
    }

    public static void init(Context context) {
        // Once set, the age is never recomputed; it stays -1 when the build time is zero or
        // negative.
        if (sAge != -1 || Build.TIME <= 0) {
            return;
        }
        Calendar built = Calendar.getInstance();
        built.setTimeInMillis(Build.TIME);
        // Only year numbers are subtracted: a build in December of one year counts as age 1 in
        // January of the next.
        int age = Calendar.getInstance().get(Calendar.YEAR) - built.get(Calendar.YEAR);
        // A clock set before the build year would give a negative age, so it is clamped to 0.
        sAge = Math.max(age, 0);
    }

    public static int getAge() {
        return sAge;
    }
}

/*
 * Static helpers that store two registration statistics in SharedPreferences the caller supplies:
 * a boolean registration flag and an integer enter type. Writes use apply(), so they are committed
 * asynchronously. Reads fall back to false and 0 when nothing has been stored.
 */
package ru.pelraro.registration;

import android.content.SharedPreferences;

public class Statistic {

    /**
     * Values for setEnterType. A stored type of 0 cannot be told apart from the default that
     * getEnterType returns when no type was written.
     */
    public static final int ENTER_TYPE_AUTHORISATION = 2;
    public static final int ENTER_TYPE_AUTHORISATION_MULTIPLE = 3;
    private static final String PREFS_NAME_STAT_REGISTRATION_FLAG = "registration_flag";
    private static final String PREFS_NAME_STAT_ENTER_TYPE = "enter_type";

    public static void setRegistrationFlag(SharedPreferences prefs, boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_NAME_STAT_REGISTRATION_FLAG, flag);
        editor.apply();
    }

    public static boolean getRegistrationFlag(SharedPreferences prefs) {
        return prefs.getBoolean(PREFS_NAME_STAT_REGISTRATION_FLAG, false);
    }

    public static void setEnterType(SharedPreferences prefs, int type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFS_NAME_STAT_ENTER_TYPE, type);
        editor.apply();
    }

    public static int getEnterType(SharedPreferences prefs) {
        return prefs.getInt(PREFS_NAME_STAT_ENTER_TYPE, 0);
    }

}

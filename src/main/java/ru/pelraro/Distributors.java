/*
 * Decides which distributor the app counts as. On the first call the value is pinned to the
 * build's constant and kept in the default shared preferences, so later builds go on reporting
 * that first one. The device id and advertising id getters try the platform first. When that fails
 * they fall back to values pushed in through the setters, which are held in volatile static fields
 * so any thread sees the latest one.
 */
package ru.pelraro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import unnamed.NetworkUtils;

/**
 * The distributor (partner build) the app was first installed as, and the device ids reported
 * with the install.
 */
public class Distributors {

    /**
     * The distributor of this build.
     */
    private static final String DISTRIBUTOR = "tor";
    /**
     * Key in the default shared preferences that holds the distributor name recorded on the first
     * run.
     */
    private static final String PREF_FIRST_DISTRIBUTOR = "first_distributor";

    private static volatile String sMeIdDevice;
    private static volatile String sGoogleAdId;
    private static volatile String sInstallCampaignId;

    public enum ValidDistributor {
        TOR("tor", ""),
        NOT_VALID("", "");

        private final String mName;
        private final String mPlacementId;

        ValidDistributor(String name, String placementId) {
            mName = name;
            mPlacementId = placementId;
        }

        /**
         * The ad placement of this distributor; empty where it has none of its own.
         */
        public String getPlacementId(Context context) {
            return mPlacementId;
        }

        /**
         * Names must match exactly, case included. NOT_VALID is skipped during matching, so it
         * comes back only as the answer for an unknown or null name.
         */
        static ValidDistributor fromName(String name) {
            for (ValidDistributor distributor : values()) {
                if (distributor != NOT_VALID && distributor.mName.equals(name)) {
                    return distributor;
                }
            }
            return NOT_VALID;
        }
    }

    /**
     * The distributor of the first install; the first call records the current build's one.
     */
    public static ValidDistributor getDistributor(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This method writes the key only when it is absent, so a later build with a different
        // constant still resolves to the name first stored.
        String first = preferences.getString(PREF_FIRST_DISTRIBUTOR, null);
        if (first == null) {
            first = DISTRIBUTOR;
            preferences.edit().putString(PREF_FIRST_DISTRIBUTOR, first).apply();
        }
        return ValidDistributor.fromName(first);
    }

    public static ValidDistributor a(Context context) {
        return getDistributor(context);
    }

    /**
     * The placement id this build overrides every banner's with; empty when there is none.
     */
    public static String a() {
        // The placement lookup does not read its context, so passing null here works.
        return ValidDistributor.fromName(DISTRIBUTOR).getPlacementId(null);
    }

    public static String getInstallCampaignId() {
        return sInstallCampaignId;
    }

    /**
     * The device id of the phone, where the app may read it.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMeIdDevice(Context context) {
        // Without the READ_PHONE_STATE permission the platform is not asked at all. The value set
        // through setMeIdDevice is returned instead, and that may be null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return sMeIdDevice;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager == null ? sMeIdDevice : telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return sMeIdDevice;
        }
    }

    public static String getGoogleAdId(Context context) {
        // When the lookup returns null, the id set through setGoogleAdId is used instead.
        String adId = NetworkUtils.getAdvertisingId(context);
        return adId == null ? sGoogleAdId : adId;
    }

    public static void setMeIdDevice(String meIdDevice) {
        sMeIdDevice = meIdDevice;
    }

    public static void setGoogleAdId(String googleAdId) {
        sGoogleAdId = googleAdId;
    }
}

/*
 * Captures the app version, OS version, the default locale's language and country, and the Android
 * id once, in the constructor. Locale changes made later are not seen. appendQueryParameters
 * writes everything except the device id onto a URI. It adds a device name that is read at call
 * time.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.Serializable;
import java.util.Locale;

/**
 * What the app tells servers about the device it runs on: app version, OS and its version,
 * language, country and device id. Read once when created; holds no context.
 */
public class DeviceInfo implements Serializable {

    /**
     * Fixed, so a serialized instance stays readable.
     */
    private static final long serialVersionUID = 3172640919431840511L;

    private static final String OS = "Android";

    private final String mAppVersion;
    private final String mOsVersion;
    private final String mLanguage;
    private final String mCountry;
    private final String mDeviceId;

    public DeviceInfo(Context context) {
        mAppVersion = readAppVersion(context);
        mOsVersion = Build.VERSION.RELEASE;
        Locale locale = Locale.getDefault();
        mLanguage = locale.getLanguage();
        mCountry = locale.getCountry();
        mDeviceId = readDeviceId(context);
    }

    public static DeviceInfo from(Context context) {
        return new DeviceInfo(context);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer is prefixed only when the model does not already start with it: "Acme"
        // with "X1" gives "Acme X1", while "Acme" with "Acme X1" stays "Acme X1". A null on either
        // side returns the model alone.
        if (model != null && manufacturer != null && !model.startsWith(manufacturer)) {
            return manufacturer + " " + model;
        }
        return model;
    }

    static String readDeviceId(Context context) {
        // Read from the secure settings on every call; the constructor stores the result once.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String readAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void appendQueryParameters(Uri.Builder builder) {
        // The parameter order is fixed, and the device id is not among them.
        builder.appendQueryParameter("appversion", getAppVersion())
                .appendQueryParameter("os", getOs())
                .appendQueryParameter("osversion", getOsVersion())
                .appendQueryParameter("devicename", getDeviceName())
                .appendQueryParameter("lang", getLanguage())
                .appendQueryParameter("country", getCountry());
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getOs() {
        return OS;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getDeviceId() {
        return mDeviceId;
    }
}

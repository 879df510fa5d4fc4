/*
 * Builds DeviceInfo objects and text, either from a stored application context or from a context
 * passed with each call. The device id is the ANDROID_ID value from secure settings. The
 * crash-report text puts name, OS, app version, locale and that id each on its own line.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import ru.pelraro.deviceinfo.DeviceInfo;

/**
 * Hands out the device id and the device description for push settings, crash reports and the
 * start-up statistics.
 */
public class DeviceInfoProvider {

    private Context mContext;

    public DeviceInfoProvider() {
    }

    private DeviceInfoProvider(Context context) {
        // Keeps the application context rather than the one passed in, so the provider does not
        // hold on to an Activity.
        mContext = context.getApplicationContext();
    }

    public static DeviceInfoProvider from(Context context) {
        return new DeviceInfoProvider(context);
    }

    public DeviceInfo getDeviceInfo() {
        // Uses the context stored by from, not one passed with the call.
        return new DeviceInfo(mContext);
    }

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device description as text, for a crash report.
     */
    public String getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo(context);
        // Locale is the language and country joined by an underscore, e.g. en_US; the device name
        // comes from a static DeviceInfo method, not the instance.
        return "device: " + DeviceInfo.getDeviceName()
                + "\nos: " + info.getOs() + " " + info.getOsVersion()
                + "\napp version: " + info.getAppVersion()
                + "\nlocale: " + info.getLanguage() + "_" + info.getCountry()
                + "\ndevice id: " + getDeviceId(context);
    }
}

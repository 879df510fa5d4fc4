/*
 * Builds request URLs for one named server. The scheme and host come from a stored override or
 * from default strings, and are read once, when the object is constructed. One constructor takes
 * the defaults as resource ids. The other finds them by resource name and also adds a path prefix
 * and an API version. clear removes the override, and only objects built after that call see the
 * defaults. Requests get platform query parameters, a user agent made from the package name and
 * version, and no signature.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import ru.pelraro.deviceinfo.DeviceInfo;

/**
 * The scheme and host of one named server: the override the user or a test stored in the
 * preferences {@code ru.pelraro.preference_scheme_<name>} and {@code ru.pelraro.preference_host_<name>}
 * (a host may carry a port), else the default string resources.
 */
public class AvatarUrlConfig implements HostProvider {

    private static final String PREF_SCHEME = "ru.pelraro.preference_scheme_";
    private static final String PREF_HOST = "ru.pelraro.preference_host_";

    private final Context mContext;
    private final String mName;
    private final String mScheme;
    private final String mHost;
    private final String mPathPrefix;
    private final String mApiVersion;

    public AvatarUrlConfig(Context context, String name, int defaultSchemeRes, int defaultHostRes) {
        // Reads both resources at once. A missing id throws here rather than at request time.
        this(context, name, context.getString(defaultSchemeRes), context.getString(defaultHostRes), null, null);
    }

    /**
     * For a command's {@link HostProviderAnnotation}: the defaults are the string resources
     * {@code <name>_default_scheme} and {@code <name>_default_host}.
     */
    public AvatarUrlConfig(Context context, String name, String pathPrefix, String apiVersion) {
        // The scheme is looked up under "<name>_default_scheme" and, when that is missing, under
        // the second name as it is spelled. The host has no second name. A resource that is not
        // found leaves the default as null.
        this(context, name, findString(context, name + "_default_scheme", name + "_defualt_scheme"),
                findString(context, name + "_default_host", null), pathPrefix, apiVersion);
    }

    private AvatarUrlConfig(Context context, String name, String defaultScheme, String defaultHost,
                            String pathPrefix, String apiVersion) {
        // The context is stored as given, unlike ApiHostConfig, which prefers the application
        // context.
        mContext = context;
        mName = name;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once. A change to the preferences after construction does not affect this object.
        mScheme = preferences.getString(PREF_SCHEME + name, defaultScheme);
        mHost = preferences.getString(PREF_HOST + name, defaultHost);
        mPathPrefix = pathPrefix;
        mApiVersion = apiVersion;
    }

    private static String findString(Context context, String name, String alternativeName) {
        // getIdentifier returns 0 when no string resource has that name, which is why 0 means "try
        // the other name" and then "null".
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0 && alternativeName != null) {
            id = context.getResources().getIdentifier(alternativeName, "string", context.getPackageName());
        }
        return id == 0 ? null : context.getString(id);
    }

    /**
     * Forgets the stored override of the named server.
     */
    public static void clear(Context context, String name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(PREF_SCHEME + name)
                .remove(PREF_HOST + name)
                .apply();
    }

    protected Context getContext() {
        return mContext;
    }

    public String getName() {
        return mName;
    }

    @Override
    public Uri.Builder getUrlBuilder() {
        Uri.Builder builder = new Uri.Builder().scheme(mScheme).encodedAuthority(mHost);
        if (!TextUtils.isEmpty(mPathPrefix)) {
            builder.appendEncodedPath(mPathPrefix);
        }
        if (!TextUtils.isEmpty(mApiVersion)) {
            builder.appendEncodedPath(mApiVersion);
        }
        return builder;
    }

    @Override
    public String getUserAgent() {
        String version = "";
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Example: package "a.b", version "3.1", release "10", device "D" give "a.b/3.1 (Android
        // 10; D)".
        return mContext.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; "
                + DeviceInfo.getDeviceName() + ")";
    }

    @Override
    public void getPlatformSpecificParams(Uri.Builder builder) {
        appendQueryParams(builder);
    }

    /**
     * The client's platform parameters.
     */
    public void appendQueryParams(Uri.Builder builder) {
        // Adds only mp and mmp. ApiHostConfig also adds client=mobile.
        builder.appendQueryParameter("mp", "android")
                .appendQueryParameter("mmp", "mail");
    }

    /**
     * The device's parameters, to append to a URL.
     */
    protected DeviceInfo getQueryParams(DeviceInfo deviceInfo) {
        return deviceInfo;
    }

    /**
     * These servers take unsigned requests.
     */
    @Override
    public void sign(Uri.Builder builder, Signer signer) {
    }
}

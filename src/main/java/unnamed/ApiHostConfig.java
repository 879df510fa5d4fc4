/*
 * Supplies the mail API's base URL, user agent and fixed platform query parameters to whatever
 * builds requests through HostProvider. Scheme and host are looked up on every call, so a changed
 * preference reaches the next URL without rebuilding the object. Requests built from it are never
 * signed.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Host of the mail service's API. Scheme and host come from the preferences
 * "ru.pelraro.preference_scheme_NAME" / "ru.pelraro.preference_host_NAME" when set, else from the
 * default string resources. The host may carry a port ("host:port").
 */
public class ApiHostConfig implements HostProvider {

    private static final String PREF_SCHEME_PREFIX = "ru.pelraro.preference_scheme_";
    private static final String PREF_HOST_PREFIX = "ru.pelraro.preference_host_";

    private final Context mContext;
    private final String mName;
    private final int mDefaultSchemeRes;
    private final int mDefaultHostRes;

    public ApiHostConfig(Context context, String name, int defaultSchemeRes, int defaultHostRes) {
        // The application context is kept when there is one, so a long-lived config does not hold
        // on to an Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mName = name;
        mDefaultSchemeRes = defaultSchemeRes;
        mDefaultHostRes = defaultHostRes;
    }

    public String getScheme() {
        // With no stored value, the string resource is the default. A stored empty string is
        // returned as it is, not replaced by the default.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_SCHEME_PREFIX + mName, mContext.getString(mDefaultSchemeRes));
    }

    public String getHost() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_HOST_PREFIX + mName, mContext.getString(mDefaultHostRes));
    }

    @Override
    public Uri.Builder getUrlBuilder() {
        // encodedAuthority takes the host string unescaped, so a "host:port" value keeps its colon
        // and port.
        return new Uri.Builder().scheme(getScheme()).encodedAuthority(getHost());
    }

    @Override
    public String getUserAgent() {
        String version = "";
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // A null or empty versionName, or a missing package, leaves the version as the empty
            // string.
            version = TextUtils.isEmpty(info.versionName) ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // no version then
        }
        // Example: version "5.2", release "9", model "X" give "MobileMail/5.2 (Android 9; X)".
        return "MobileMail/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    @Override
    public void getPlatformSpecificParams(Uri.Builder builder) {
        // These three parameters are added to every request built through this provider, in this
        // order.
        builder.appendQueryParameter("mp", "android");
        builder.appendQueryParameter("mmp", "mail");
        builder.appendQueryParameter("client", "mobile");
    }

    /**
     * The mail API takes no URL signature.
     */
    @Override
    public void sign(Uri.Builder builder, Signer signer) {
    }
}

/*
 * Wraps another Configuration and passes most settings through unchanged, while letting values in
 * the app's default SharedPreferences override a few of them. A preference flag can turn light
 * mode on but never off. The local-push fetch period comes from settings when it is positive. The
 * force_new_send_api flag replaces the new-API list with the search and send strategy names.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.impl.HttpTransportComposite;

import unnamed.ConnectionThresholds;

public class TestingOverrideConfigurationWrapper implements Configuration {

    private Configuration mWrappedConfiguration;
    private Context mContext;

    /**
     * Built from enum constant names, so renaming MESSAGES_SEARCH or MESSAGES_SEND changes the
     * strings returned when the override is on.
     */
    private static final String[] API_REQUESTS = {
            HttpTransportComposite.ResolveTransportStrategy.MESSAGES_SEARCH.name(),
            HttpTransportComposite.ResolveTransportStrategy.MESSAGES_SEND.name()
    };

    public TestingOverrideConfigurationWrapper(Configuration wrappedConfiguration, Context context) {
        mWrappedConfiguration = wrappedConfiguration;
        // The preferences are read through this context on every call, so a change to them takes
        // effect without rebuilding the wrapper.
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean isSmartLockEnabled() {
        return mWrappedConfiguration.isSmartLockEnabled();
    }

    @Override
    public boolean isAccountManagerEnabled() {
        return mWrappedConfiguration.isAccountManagerEnabled();
    }

    @Override
    public boolean isLightModeEnabled() {
        // True if either the override flag, which defaults to false, or the wrapped configuration
        // says so.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("light_mode_enabled_override", false)
                || mWrappedConfiguration.isLightModeEnabled();
    }

    @Override
    public List<String> getDomainsForSignInSuggests() {
        return mWrappedConfiguration.getDomainsForSignInSuggests();
    }

    @Override
    public List<String> getAccountManagerTypesForSignInSuggests() {
        return mWrappedConfiguration.getAccountManagerTypesForSignInSuggests();
    }

    @Override
    public int getLocalPushesFetchPeriodSeconds() {
        // A value of zero or less from settings means it is not set. For example, 0 falls back to
        // the wrapped period, and 300 returns 300.
        int period = SettingsActivity.getLocalPushesFetchPeriodSeconds(mContext);
        return period <= 0 ? mWrappedConfiguration.getLocalPushesFetchPeriodSeconds() : period;
    }

    @Override
    public boolean isUnsubscribeEnabled() {
        return mWrappedConfiguration.isUnsubscribeEnabled();
    }

    @Override
    public boolean isCounterBadgeEnabled() {
        return mWrappedConfiguration.isCounterBadgeEnabled();
    }

    @Override
    public boolean isCheckFacebookInstalled() {
        return mWrappedConfiguration.isCheckFacebookInstalled();
    }

    @Override
    public boolean isAddContactFooterEnabled() {
        return mWrappedConfiguration.isAddContactFooterEnabled();
    }

    @NonNull
    @Override
    public Collection<String> getNewApiConfig() {
        if (isTornadoTransportForced(mContext)) {
            // When forced, the wrapped list is ignored entirely; Arrays.asList returns a
            // fixed-size list, so calling add or remove on it throws
            // UnsupportedOperationException.
            return Arrays.asList(API_REQUESTS);
        }
        return mWrappedConfiguration.getNewApiConfig();
    }

    public static final String KEY_PREF_FORCE_NEW_SEND_API = "force_new_send_api";

    /**
     * Static so other code can check the flag without a wrapper instance; it is false when the key
     * was never stored.
     */
    public static boolean isTornadoTransportForced(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PREF_FORCE_NEW_SEND_API, false);
    }

    @Override
    public Collection<Plate> getPlates() {
        return mWrappedConfiguration.getPlates();
    }

    @Override
    public Collection<StringResEntry> getStrings() {
        return mWrappedConfiguration.getStrings();
    }

    @Override
    public Collection<DrawableResEntry> getDrawables() {
        return mWrappedConfiguration.getDrawables();
    }

    @Override
    public boolean isLibverifyEnabled() {
        return mWrappedConfiguration.isLibverifyEnabled();
    }

    @Override
    public boolean isAllowedDisableAd() {
        return mWrappedConfiguration.isAllowedDisableAd();
    }

    @Override
    public String getBehaviorName() {
        return mWrappedConfiguration.getBehaviorName();
    }

    @Override
    public int getConnectionSamplingPeriodSeconds() {
        return mWrappedConfiguration.getConnectionSamplingPeriodSeconds();
    }

    @Override
    public ConnectionThresholds getBandwidthConstants() {
        return mWrappedConfiguration.getBandwidthConstants();
    }

    @Override
    public boolean isMsgBodyAdBlockEnabled() {
        return mWrappedConfiguration.isMsgBodyAdBlockEnabled();
    }
}

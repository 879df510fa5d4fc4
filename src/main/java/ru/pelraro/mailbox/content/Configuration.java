/*
 * Read-only app configuration: sign-in suggestion sources, string and drawable resource entries,
 * plates, timing periods in seconds, connection bandwidth thresholds, a behavior name and a set of
 * feature switches.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import unnamed.ConnectionThresholds;

public interface Configuration {

    List<String> getAccountManagerTypesForSignInSuggests();

    List<String> getDomainsForSignInSuggests();

    Collection<StringResEntry> getStrings();

    Collection<DrawableResEntry> getDrawables();

    int getLocalPushesFetchPeriodSeconds();

    int getConnectionSamplingPeriodSeconds();

    Collection<Plate> getPlates();

    ConnectionThresholds getBandwidthConstants();

    /**
     * Annotated non-null, so callers may iterate the result without a null check.
     */
    @NonNull
    @NotNull
    Collection<String> getNewApiConfig();

    String getBehaviorName();

    boolean isSmartLockEnabled();

    boolean isUnsubscribeEnabled();

    boolean isCheckFacebookInstalled();

    boolean isAllowedDisableAd();

    boolean isMsgBodyAdBlockEnabled();

    boolean isLightModeEnabled();

    boolean isAddContactFooterEnabled();

    boolean isLibverifyEnabled();

    boolean isAccountManagerEnabled();

    boolean isCounterBadgeEnabled();
}

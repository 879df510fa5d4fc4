/*
 * Holds every setting of the client configuration in plain fields behind the Configuration
 * getters, with a public setter for each so that a reader of the server reply or its cache can
 * fill it field by field. Getters hand out the stored objects themselves, and setters keep
 * whatever reference they get, null included. A caller that changes a returned list therefore
 * changes the configuration, and one that keeps a list it passed in shares it. Nothing is
 * validated: any period or behavior name is stored exactly as given.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.ConnectionThresholds;

/**
 * The configuration as read from the server or its cached copy; until one is read it holds the
 * defaults below.
 */
public class MutableConfiguration implements Configuration {

    /**
     * Starts as an empty, modifiable list rather than null, so a configuration that was never
     * filled still answers with a list callers can iterate.
     */
    private List<String> mAccountManagerTypesForSignInSuggests = new ArrayList<String>();
    private List<String> mDomainsForSignInSuggests = new ArrayList<String>();
    private Collection<StringResEntry> mStrings = new ArrayList<StringResEntry>();
    private Collection<DrawableResEntry> mDrawables = new ArrayList<DrawableResEntry>();
    /**
     * Kept in seconds: the default of 900 is fifteen minutes, or 900000 in milliseconds.
     */
    private int mLocalPushesFetchPeriodSeconds = 900;
    /**
     * Default of 60 seconds between connection samples; like the period above, it is a count of
     * seconds.
     */
    private int mConnectionSamplingPeriodSeconds = 60;
    private Collection<Plate> mPlates = new ArrayList<Plate>();
    /**
     * Built from a builder given no values, so it holds whatever defaults
     * ConnectionThresholds.Builder supplies.
     */
    private ConnectionThresholds mBandwidthConstants = new ConnectionThresholds.Builder().build();
    private Collection<String> mNewApiConfig = new ArrayList<String>();
    /**
     * An empty string, not null, until a behavior name is read.
     */
    private String mBehaviorName = "";
    /**
     * Every feature flag below starts off, so an unread configuration enables none of them; the
     * account manager flag is the single exception.
     */
    private boolean mSmartLockEnabled = false;
    private boolean mUnsubscribeEnabled = false;
    private boolean mCheckFacebookInstalled = false;
    private boolean mAllowedDisableAd = false;
    private boolean mMsgBodyAdBlockEnabled = false;
    private boolean mLightModeEnabled = false;
    private boolean mAddContactFooterEnabled = false;
    private boolean mLibverifyEnabled = false;
    /**
     * The one flag that defaults to true: use of the account manager stays on unless a read
     * configuration turns it off.
     */
    private boolean mAccountManagerEnabled = true;
    private boolean mCounterBadgeEnabled = false;

    @Override
    public List<String> getAccountManagerTypesForSignInSuggests() {
        // Returns the live list, not a copy; edits made by the caller are seen by every later
        // reader.
        return mAccountManagerTypesForSignInSuggests;
    }

    public void setAccountManagerTypesForSignInSuggests(List<String> accountManagerTypesForSignInSuggests) {
        // Stores the reference as given, with no copy and no null check, so a null passed here is
        // what the getter later returns.
        mAccountManagerTypesForSignInSuggests = accountManagerTypesForSignInSuggests;
    }

    @Override
    public List<String> getDomainsForSignInSuggests() {
        return mDomainsForSignInSuggests;
    }

    public void setDomainsForSignInSuggests(List<String> domainsForSignInSuggests) {
        mDomainsForSignInSuggests = domainsForSignInSuggests;
    }

    @Override
    public Collection<StringResEntry> getStrings() {
        return mStrings;
    }

    public void setStrings(Collection<StringResEntry> strings) {
        mStrings = strings;
    }

    @Override
    public Collection<DrawableResEntry> getDrawables() {
        return mDrawables;
    }

    public void setDrawables(Collection<DrawableResEntry> drawables) {
        mDrawables = drawables;
    }

    @Override
    public int getLocalPushesFetchPeriodSeconds() {
        return mLocalPushesFetchPeriodSeconds;
    }

    public void setLocalPushesFetchPeriodSeconds(int localPushesFetchPeriodSeconds) {
        mLocalPushesFetchPeriodSeconds = localPushesFetchPeriodSeconds;
    }

    @Override
    public int getConnectionSamplingPeriodSeconds() {
        return mConnectionSamplingPeriodSeconds;
    }

    public void setConnectionSamplingPeriodSeconds(int connectionSamplingPeriodSeconds) {
        mConnectionSamplingPeriodSeconds = connectionSamplingPeriodSeconds;
    }

    @Override
    public Collection<Plate> getPlates() {
        return mPlates;
    }

    public void setPlates(Collection<Plate> plates) {
        mPlates = plates;
    }

    @Override
    public ConnectionThresholds getBandwidthConstants() {
        // Same live reference as the collections above; the setter swaps the whole object rather
        // than changing its values.
        return mBandwidthConstants;
    }

    public void setBandwidthConstants(ConnectionThresholds bandwidthConstants) {
        mBandwidthConstants = bandwidthConstants;
    }

    @Override
    public Collection<String> getNewApiConfig() {
        return mNewApiConfig;
    }

    public void setNewApiConfig(Collection<String> newApiConfig) {
        mNewApiConfig = newApiConfig;
    }

    @Override
    public String getBehaviorName() {
        return mBehaviorName;
    }

    public void setBehaviorName(String behaviorName) {
        mBehaviorName = behaviorName;
    }

    @Override
    public boolean isSmartLockEnabled() {
        return mSmartLockEnabled;
    }

    public void setSmartLockEnabled(boolean smartLockEnabled) {
        mSmartLockEnabled = smartLockEnabled;
    }

    @Override
    public boolean isUnsubscribeEnabled() {
        return mUnsubscribeEnabled;
    }

    public void setUnsubscribeEnabled(boolean unsubscribeEnabled) {
        mUnsubscribeEnabled = unsubscribeEnabled;
    }

    @Override
    public boolean isCheckFacebookInstalled() {
        return mCheckFacebookInstalled;
    }

    public void setCheckFacebookInstalled(boolean checkFacebookInstalled) {
        mCheckFacebookInstalled = checkFacebookInstalled;
    }

    @Override
    public boolean isAllowedDisableAd() {
        return mAllowedDisableAd;
    }

    public void setAllowedDisableAd(boolean allowedDisableAd) {
        mAllowedDisableAd = allowedDisableAd;
    }

    @Override
    public boolean isMsgBodyAdBlockEnabled() {
        return mMsgBodyAdBlockEnabled;
    }

    public void setMsgBodyAdBlockEnabled(boolean msgBodyAdBlockEnabled) {
        mMsgBodyAdBlockEnabled = msgBodyAdBlockEnabled;
    }

    @Override
    public boolean isLightModeEnabled() {
        return mLightModeEnabled;
    }

    public void setLightModeEnabled(boolean lightModeEnabled) {
        mLightModeEnabled = lightModeEnabled;
    }

    @Override
    public boolean isAddContactFooterEnabled() {
        return mAddContactFooterEnabled;
    }

    public void setAddContactFooterEnabled(boolean addContactFooterEnabled) {
        mAddContactFooterEnabled = addContactFooterEnabled;
    }

    @Override
    public boolean isLibverifyEnabled() {
        return mLibverifyEnabled;
    }

    public void setLibverifyEnabled(boolean libverifyEnabled) {
        mLibverifyEnabled = libverifyEnabled;
    }

    @Override
    public boolean isAccountManagerEnabled() {
        return mAccountManagerEnabled;
    }

    public void setAccountManagerEnabled(boolean accountManagerEnabled) {
        mAccountManagerEnabled = accountManagerEnabled;
    }

    @Override
    public boolean isCounterBadgeEnabled() {
        return mCounterBadgeEnabled;
    }

    public void setCounterBadgeEnabled(boolean counterBadgeEnabled) {
        mCounterBadgeEnabled = counterBadgeEnabled;
    }
}

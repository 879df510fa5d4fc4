/*
 * Stand-in for the myTracker SDK (MyTrackerParams), written from the app's callers: the
 * parameters the tracker sends with its events.
 */
package com.my.tracker;

public class MyTrackerParams {
    private boolean mDefaultVendorAppPackage;
    private boolean mTrackingLaunchEnabled;
    private String[] mEmails;

    public void setDefaultVendorAppPackage() {
        mDefaultVendorAppPackage = true;
    }

    public void setTrackingLaunchEnabled(boolean enabled) {
        mTrackingLaunchEnabled = enabled;
    }

    public void setEmails(String[] emails) {
        mEmails = emails;
    }
}

/*
 * Stand-in for the myTarget SDK (ads.CustomParams), written from the app's callers; it has no ad server and
 * serves no ad.
 */
package com.my.target.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra parameters sent with ad requests.
 */
public class CustomParams {
    private final Map<String, String> mParams = new HashMap<String, String>();
    private String[] mEmails;

    public void setEmails(String[] emails) {
        mEmails = emails;
    }

    public void setCustomParam(String key, String value) {
        if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
    }
}

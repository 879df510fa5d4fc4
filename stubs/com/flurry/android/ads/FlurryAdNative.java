/*
 * Stand-in for Flurry Ads (FlurryAdNative), written from the app's callers. There is no ad server: fetching
 * a native ad reports a FETCH error to its listener.
 */
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A native ad of an ad space. fetchAd() finds no ad ("no fill"), so the ad is never ready and has
 * no assets.
 */
public class FlurryAdNative {
    /** Error code of a fetch that found no ad. */
    public static final int ERROR_CODE_NO_FILL = 1;

    private final Context mContext;
    private final String mAdSpace;
    private final Map<String, FlurryAdNativeAsset> mAssets = new HashMap<String, FlurryAdNativeAsset>();
    private FlurryAdNativeListener mListener;
    private FlurryAdTargeting mTargeting;
    private View mTrackingView;

    public FlurryAdNative(Context context, String adSpace) {
        mContext = context;
        mAdSpace = adSpace;
    }

    public void setListener(FlurryAdNativeListener listener) {
        mListener = listener;
    }

    public void setTargeting(FlurryAdTargeting targeting) {
        mTargeting = targeting;
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(FlurryAdNative.this, FlurryAdErrorType.FETCH, ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public FlurryAdNativeAsset getAsset(String name) {
        return mAssets.get(name);
    }

    public void setTrackingView(View view) {
        mTrackingView = view;
    }

    public void removeTrackingView() {
        mTrackingView = null;
    }
}

/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.NativeAd), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

/**
 * A native ad for a placement. Loading (b) reports "no fill" to the listener, so the ad never
 * loads and its fields stay empty.
 */
public class NativeAd implements a {
    private final Context mContext;
    private final String mPlacementId;
    private d mListener;
    private View mRegisteredView;

    public NativeAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    /** Sets the listener. */
    public void a(d listener) {
        mListener = listener;
    }

    /** Loads the ad: there is none to load, so the listener hears "no fill". */
    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(NativeAd.this, c.NO_FILL);
                }
            }
        });
    }

    /** Whether the ad is loaded. */
    public boolean c() {
        return false;
    }

    /** The icon, none until loaded. */
    public Image d() {
        return null;
    }

    /** Title. */
    public String f() {
        return null;
    }

    /** Subtitle. */
    public String g() {
        return null;
    }

    /** Body. */
    public String h() {
        return null;
    }

    /** Call-to-action text. */
    public String i() {
        return null;
    }

    /** Social context. */
    public String j() {
        return null;
    }

    /** Id. */
    public String k() {
        return null;
    }

    /** Ad choices link. */
    public String l() {
        return null;
    }

    /** Registers the view that shows the ad. */
    public void a(View view) {
        mRegisteredView = view;
    }

    /** Registers the view that shows the ad and its clickable children. */
    public void a(View view, List<View> clickableViews) {
        // This stub ignores clickableViews and keeps only the container, while the SDK makes each
        // of those views open the ad when clicked.
        mRegisteredView = view;
    }

    /** Unregisters the view. */
    public void n() {
        mRegisteredView = null;
    }

    /**
     * An image of the ad: a() is its URL.
     */
    public static class Image {
        private final String mUrl;

        public Image(String url) {
            mUrl = url;
        }

        public String a() {
            return mUrl;
        }
    }
}

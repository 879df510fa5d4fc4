/*
 * Stand-in for the myTarget SDK (nativeads.NativeAppwallAd), written from the app's callers; it has no ad server and
 * serves no ad.
 */
package com.my.target.nativeads;

import android.content.Context;

import com.my.target.ads.CustomParams;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app wall of a slot. load() finds no ad: the listener hears onNoAd and the wall has no
 * banners.
 */
public class NativeAppwallAd {
    private final int mSlotId;
    private final Context mContext;
    private final CustomParams mCustomParams = new CustomParams();
    private final List<NativeAppwallBanner> mBanners = new ArrayList<NativeAppwallBanner>();
    private long mCachePeriod;
    private AppwallAdListener mListener;

    public NativeAppwallAd(int slotId, Context context) {
        mSlotId = slotId;
        mContext = context;
    }

    public CustomParams getCustomParams() {
        return mCustomParams;
    }

    /**
     * Stored but never read, since nothing is loaded or cached here, whereas the SDK keeps a
     * loaded wall for this period.
     */
    public void setCachePeriod(long cachePeriod) {
        mCachePeriod = cachePeriod;
    }

    public void setListener(AppwallAdListener listener) {
        mListener = listener;
    }

    /**
     * Answers on the calling thread, which may be a worker waiting for the answer.
     */
    public void load() {
        if (mListener != null) {
            mListener.onNoAd("No ad", this);
        }
    }

    public List<NativeAppwallBanner> getBanners() {
        return mBanners;
    }

    public void handleBannerClick(NativeAppwallBanner banner) {
        if (mListener != null) {
            mListener.onClick(banner, this);
        }
    }

    public void handleBannerShow(NativeAppwallBanner banner) {
        // no statistics server to report the show to
    }

    public interface AppwallAdListener {
        void onLoad(NativeAppwallAd ad);

        void onNoAd(String reason, NativeAppwallAd ad);

        void onClick(NativeAppwallBanner banner, NativeAppwallAd ad);

        void onDismissDialog(NativeAppwallAd ad);
    }
}

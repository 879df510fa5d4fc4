/*
 * Serializable factories that each pair a banner binder with an interstitial controller for one ad
 * provider. A caller picks a provider by holding one factory instance and builds both kinds of ad
 * through it. Because the interface is Serializable, a chosen factory can be stored or passed
 * wherever Java serialization is used. Each nested class fixes its serialVersionUID so that stored
 * instances stay readable. Some implementations narrow the banner return type to their concrete
 * binder class.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.Interstitial;

import unnamed.AdBannerController;
import unnamed.BannerLoadListener;
import unnamed.FacebookInterstitialAd;
import unnamed.FlurryBannerBinder;
import unnamed.FlurryInterstitialAd;
import unnamed.GoogleInterstitialAd;
import unnamed.InterstitialController;
import unnamed.PubNativeBanner;
import unnamed.RefreshRequestListener;

public interface AdsBinderFactory extends Serializable {
    /**
     * activity may be null. Implementations that need it forward it, and the others build the
     * binder from context alone.
     */
    AdBannerController createBannerBinder(@NotNull Context context, @Nullable Activity activity, @NotNull AdvertisingBanner banner, @NotNull Advertising.Location location, @NotNull BannerLoadListener loadEventsListener);

    /**
     * The parameter named context is a FragmentActivity. Each implementation chooses whether to
     * pass it or its application context to the controller.
     */
    InterstitialController createInterstitialsBinder(@NotNull FragmentActivity context, @NotNull Interstitial interstitial, @NotNull RefreshRequestListener refreshListener);

    class Google implements  AdsBinderFactory{

        /**
         * A fixed id keeps serialized instances readable as long as the class stays compatible.
         */
        private static final long serialVersionUID = -5692829579597641244L;

        @Override
        public GoogleBannerBinder createBannerBinder(@NotNull Context context, @Nullable Activity activity, @NotNull AdvertisingBanner banner, @NotNull Advertising.Location location, @NotNull BannerLoadListener loadListener) {
            return new GoogleBannerBinder(context, banner, location, loadListener);
        }

        @Override
        public InterstitialController createInterstitialsBinder(@NotNull FragmentActivity context, @NotNull Interstitial interstitial, @NotNull RefreshRequestListener refreshListener) {
            // Passes only the application context, so the controller is not handed the activity
            // itself.
            return new GoogleInterstitialAd(context.getApplicationContext(), interstitial, refreshListener);
        }
    }

    class Facebook implements  AdsBinderFactory {

        private static final long serialVersionUID = 2169036309959738412L;

        @Override
        public FacebookBannerBinder createBannerBinder(@NotNull Context context, @Nullable Activity activity, @NotNull AdvertisingBanner banner, @NotNull Advertising.Location location, @NotNull BannerLoadListener loadListener) {
            // This binder also receives the activity, which may be null.
            return new FacebookBannerBinder(context, activity, banner, location, loadListener);
        }

        @Override
        public InterstitialController createInterstitialsBinder(@NotNull FragmentActivity context, @NotNull Interstitial interstitial, @NotNull RefreshRequestListener refreshListener) {
            return new FacebookInterstitialAd(context.getApplicationContext(), interstitial, refreshListener);
        }
    }

    class Flurry implements AdsBinderFactory {

        private static final long serialVersionUID = 9041814566935462596L;

        @Override
        public AdBannerController createBannerBinder(@NotNull Context context, @Nullable Activity activity, @NotNull AdvertisingBanner banner, @NotNull Advertising.Location location, @NotNull BannerLoadListener loadEventsListener) {
            return new FlurryBannerBinder(context, banner, location, loadEventsListener);
        }

        @Override
        public InterstitialController createInterstitialsBinder(@NotNull FragmentActivity context, @NotNull Interstitial interstitial, @NotNull RefreshRequestListener refreshListener) {
            // Unlike the other interstitial factories here, this one passes the FragmentActivity
            // itself instead of its application context.
            return new FlurryInterstitialAd(context, interstitial, refreshListener);
        }
    }

    class PubNative implements AdsBinderFactory{

        private static final long serialVersionUID = -575445202243779121L;

        @Override
        public PubNativeBanner createBannerBinder(@NotNull Context context, @Nullable Activity activity, @NotNull AdvertisingBanner banner, @NotNull Advertising.Location location, @NotNull BannerLoadListener loadEventsListener) {
            return new PubNativeBanner(context, activity, banner, location);
        }

        @Override
        public InterstitialController createInterstitialsBinder(@NotNull FragmentActivity context, @NotNull Interstitial interstitial, @NotNull RefreshRequestListener refreshListener) {
            throw new UnsupportedOperationException("not yet");
        }
    }
}

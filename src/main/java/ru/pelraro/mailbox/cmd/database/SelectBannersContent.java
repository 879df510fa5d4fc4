/*
 * Loads banner ad content through the shared ads select command and post-processes it in a fixed
 * order. The base class handles the loaded content first. Then banners whose close timeout has
 * passed get their close timestamp cleared in the database. Last, the collections are copied into
 * ArrayLists and banners without providers are dropped. Params pairs the BANNERS type with a
 * location and builds this command.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;

public class SelectBannersContent extends SelectAdsContentCommand<BannersContent> {

    /**
     * Turns the settings' close timeout, which is in seconds, into milliseconds so it can be
     * compared with System.currentTimeMillis.
     */
    private static final long SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);

    public SelectBannersContent(Context context, Params params) {
        super(context, params);
    }

    /**
     * Clears the close timestamp of each banner whose timeout has run out and writes that banner
     * back at once, one update per banner. With a timeout of 60 and a timestamp of 1000000, the
     * banner is reset once the clock reaches 1060000.
     */
    private void resetExpiredCloseTimestamps(BannersContent content) throws SQLException {
        long closeTimeout = content.getSettings().getCloseTimeout();
        for (AdvertisingBanner banner : content.getBanners()) {
            if (System.currentTimeMillis() >= banner.getCloseTimestamp() + SECOND_MILLIS * closeTimeout) {
                banner.setCloseTimestamp(0L);
                getDao(AdvertisingBanner.class).update(banner);
            }
        }
    }

    @Override
    void onContentLoaded(BannersContent newAds) throws SQLException {
        super.onContentLoaded(newAds);
        // Runs before pruning, so banners that are later dropped for lacking providers still have
        // their stored timestamps reset.
        resetExpiredCloseTimestamps(newAds);
        copyAndPruneBanners(newAds);
    }

    /**
     * Copies lazy collections into lists and removes banners without ads providers.
     */
    private BannersContent copyAndPruneBanners(BannersContent newAds) throws SQLException {
        newAds.setStatistics(new ArrayList<>(newAds.getStatistics()));
        newAds.setAdvertisingBanners(new ArrayList<>(newAds.getBanners()));
        for (Iterator<AdvertisingBanner> iter = newAds.getBanners().iterator(); iter.hasNext(); ) {
            AdvertisingBanner banner = iter.next();
            banner.setStatistics(new ArrayList<>(banner.getStatistics()));
            // Keeps the old collection before the setter replaces it, so the loop below still
            // reads the original providers while it fills the new list.
            Collection<AdsProvider> adsProviders = banner.getAdsProviders();
            List<AdsProvider> providersList = new ArrayList<>();
            banner.setAdsProviders(providersList);
            for (AdsProvider provider : adsProviders) {
                providersList.add(provider);
                provider.setStatistic(new ArrayList<>(provider.getStatistic()));
            }
            if (banner.getAdsProviders().isEmpty()) {
                // Removal goes through the iterator, so the list can shrink while it is walked.
                iter.remove();
            }
        }
        return newAds;
    }

    public static class Params extends SelectAdsContentCommand.Params<BannersContent> {

        private static final long serialVersionUID = -2109241783360607311L;

        public Params(Advertising.Location location) {
            super(Advertising.Type.BANNERS, location);
        }

        @Override
        public SelectAdsContentCommand<BannersContent> createSelectCmd(Context context) {
            return new SelectBannersContent(context, this);
        }
    }
}

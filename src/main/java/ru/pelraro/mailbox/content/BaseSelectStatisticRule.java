/*
 * Picks advertising tracking URLs from banner content for one kind of event and wraps them as
 * AdvertisingUrl objects. apply calls the subclass's getStatistic to get a URL array and passes it
 * to AdvertisingFactory.createCollection. Subclasses choose the source: content-level statistics
 * for external provider errors and injection failures, or per-banner and per-provider statistics
 * filtered by provider id for banner actions.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseSelectStatisticRule implements SelectStatisticRule<AdvertisingUrl, BannersContent> {

    @Override
    public Collection<AdvertisingUrl> apply(BannersContent content) {
        return new AdvertisingFactory().createCollection(getStatistic(content));
    }

    protected abstract String[] getStatistic(BannersContent content);

    @NonNull
    private static String[] getUrlsArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }

    public static class ExternalProviderError extends BaseSelectStatisticRule {

        @Override
        protected String[] getStatistic(BannersContent content) {
            Collection<AdsStatistic> statistics = content.getStatistics();
            return getUrlsArray(new AdvertisingFactory().getTrackingUrlsByType(
                    statistics,
                    AdsStatistic.ActionType.EXTERNAL_PROVIDER_ERROR));
        }
    }

    public static class BannersAction extends BaseSelectStatisticRule {

        private final Collection<Long> mAdsProviders;
        private final AdsStatistic.ActionType mActionType;

        public BannersAction(Collection<Long> providers, AdsStatistic.ActionType actionType) {
            mAdsProviders = providers;
            mActionType = actionType;
        }

        public Collection<Long> getAdsProviders() {
            return mAdsProviders;
        }

        @Override
        protected String[] getStatistic(BannersContent content) {
            // Iterates a copy of the banner list; the LinkedHashSet drops repeated URLs while
            // keeping first-seen order.
            List<AdvertisingBanner> banners = new ArrayList<>(content.getBanners());
            Set<String> combinedList = new LinkedHashSet<>();
            AdvertisingFactory factory = new AdvertisingFactory();
            for (AdvertisingBanner banner : banners) {
                Collection<AdsProvider> list = banner.getAdsProviders();
                for (AdsProvider item : list) {
                    // For each matching provider its own URLs come before the banner's; the
                    // banner's URLs are added again for each further matching provider, but the
                    // set keeps one copy. Example: providers 1 and 2 both match on one banner,
                    // giving provider 1 URLs, then banner URLs, then provider 2 URLs.
                    if (mAdsProviders.contains(item.getId())) {
                        combinedList.addAll(getUrlsByType(factory, item.getStatistic()));
                        combinedList.addAll(getUrlsByType(factory, banner.getStatistics()));
                    }
                }
            }
            return combinedList.toArray(new String[combinedList.size()]);
        }

        /**
         * Used for both provider and banner statistics, so an override changes what is taken from
         * both sources.
         */
        protected List<String> getUrlsByType(AdvertisingFactory factory, Collection<AdsStatistic> statistics) {
            return factory.getTrackingUrlsByType(statistics, mActionType);
        }

        /**
         * Collects URLs for two action types: shown-on-scroll URLs first, then click URLs.
         */
        public static class Open extends BannersAction {

            public Open(Collection<Long> providers) {
                super(providers, AdsStatistic.ActionType.CLICK);
            }

            @Override
            protected List<String> getUrlsByType(AdvertisingFactory factory, Collection<AdsStatistic> statistics) {
                List<String> urlsOnScroll = factory.getTrackingUrlsByType(statistics, AdsStatistic.ActionType.SHOWNONSCROLL);
                List<String> urlsClick = super.getUrlsByType(factory, statistics);
                List<String> list = new ArrayList<>(urlsOnScroll.size() + urlsClick.size());
                list.addAll(urlsOnScroll);
                list.addAll(urlsClick);
                return list;
            }
        }

    }

    public static class InjectFail extends BaseSelectStatisticRule {
        private final int mMailMessagesCount;

        public InjectFail(int mailMessagesCount) {
            mMailMessagesCount = mailMessagesCount;
        }

        @Override
        protected String[] getStatistic(BannersContent content) {
            Collection<AdsStatistic> statistics = content.getStatistics();
            List<String> list = new AdvertisingFactory().getTrackingUrlsByType(statistics,
                    AdsStatistic.ActionType.INJECT_MIN_LETTER_ERROR);
            // URLs are returned only when fewer messages exist than the configured injection
            // minimum. Example: minimum 3 and count 2 gives the URLs; count 3 gives an empty
            // array.
            boolean isLessThenRequired = mMailMessagesCount < content.getSettings().getLetterInjectionMin();
            return isLessThenRequired ? getUrlsArray(list) : new String[0];
        }
    }


}

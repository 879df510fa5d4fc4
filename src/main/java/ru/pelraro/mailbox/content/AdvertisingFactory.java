/*
 * Stateless helpers: one picks statistic URLs by action type, and the others wrap plain strings
 * into new AdvertisingUrl objects.
 */
package ru.pelraro.mailbox.content;

import com.android.internal.util.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AdvertisingFactory {

    /**
     * Keeps input order and duplicates, and an empty collection yields an empty list. Matching
     * calls equals on each statistic's action type.
     */
    public List<String> getTrackingUrlsByType(final Collection<AdsStatistic> statistics, final AdsStatistic.ActionType type) {
        return filter(statistics, new Predicate<AdsStatistic>() {
            @Override
            public boolean apply(AdsStatistic statistic) {
                return statistic.getActionType().equals(type);
            }
        });
    }

    private List<String> filter(Collection<AdsStatistic> statistics, Predicate<AdsStatistic> predicate) {
        final List<String> result = new ArrayList<>();
        for (AdsStatistic statistic : statistics) {
            if (predicate.apply(statistic)) {
                result.add(statistic.getStatisticUrl());
            }
        }
        return result;
    }

    public AdvertisingUrl createUrl(String url) {
        // The result is unsaved: its id and attempt count stay 0 and no action message is set.
        final AdvertisingUrl advertisingUrl = new AdvertisingUrl();
        advertisingUrl.setUrl(url);
        return advertisingUrl;
    }

    /**
     * Creates one AdvertisingUrl per argument, in argument order; calling it with no arguments
     * gives an empty list.
     */
    public Collection<AdvertisingUrl> createCollection(String... url) {
        final List<AdvertisingUrl> list = new ArrayList<>();
        for (String s : url) {
            list.add(createUrl(s));
        }
        return list;
    }
}

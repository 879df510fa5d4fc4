/*
 * An EntityManager over advertising content that also hands out trackers for a location, chosen by
 * provider objects or by provider ids.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;

public interface AdsManager extends EntityManager<AdvertisingContent<?>, SelectAdsContentCommand.Params<?>> {

    AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location location, AdsProvider... adsProvider);

    AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location location, Long... adsProvider);
}

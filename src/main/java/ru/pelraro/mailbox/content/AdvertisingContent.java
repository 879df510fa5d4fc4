/*
 * Common contract for advertising content entities: persistable, serializable, mappable,
 * Long-identified, exposing type, statistics and location.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Collection;

public interface AdvertisingContent<T extends AdvertisingContent<?>> extends BaseColumns, Serializable, EntityMapper<T>, Identifier<Long> {

    Advertising.Type getType();

    Collection<AdsStatistic> getStatistics();

    Advertising.Location getLocation();
}

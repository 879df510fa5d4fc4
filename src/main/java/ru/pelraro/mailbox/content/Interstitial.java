/*
 * An ORMLite entity for the interstitial ad setup of one Location: a timeout, its statistics and
 * its list of ad providers. It also keeps an unsaved "current provider" cursor that moveToNext
 * steps through the provider list. Equality, hash and ordering all depend only on the location,
 * which the table keeps unique. mapFrom carries the location and timeout over to a replacement
 * instance.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = Interstitial.TABLE_NAME)
public class Interstitial implements Comparable<Interstitial>, AdvertisingContent<Interstitial> {

    private static final long serialVersionUID = 5133661466178952065L;

    public static final String TABLE_NAME = "interstitial";
    public static final String COL_NAME_LOCATION = "location";
    public static final String COL_NAME_STATISTIC = "statistics";
    public static final String COL_NAME_MEDIATIONS_LIST = "mediations_list";
    private static final String COL_NAME_TIMEOUT = "timeout";

    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;
    @DatabaseField(columnName = COL_NAME_TIMEOUT)
    private long mTimeout;
    @ForeignCollectionField(columnName = Interstitial.COL_NAME_STATISTIC, eager = true)
    private Collection<AdsStatistic> mStatistics = new ArrayList<>();
    /**
     * The location is unique and not null, so there is at most one row per location. The value is
     * stored as the enum constant's name.
     */
    @DatabaseField(canBeNull = false, columnName = Interstitial.COL_NAME_LOCATION, dataType = DataType.ENUM_STRING, unique = true)
    private Advertising.Location mLocation;
    @ForeignCollectionField(columnName = Interstitial.COL_NAME_MEDIATIONS_LIST, eager = true)
    private Collection<AdsProvider> mProviders = new ArrayList<>();

    /**
     * This field has no DatabaseField annotation, so it is not persisted and is null after a load.
     * moveToNext treats null as "before the first provider".
     */
    @Nullable
    private AdsProvider mCurrent;

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(final Long id) {
        _id = id;
    }

    @Override
    public Advertising.Type getType() {
        return Advertising.Type.INTERSTITIAL;
    }

    @Override
    public Collection<AdsStatistic> getStatistics() {
        return mStatistics;
    }


    public void setStatistics(Collection<AdsStatistic> statistics) {
        mStatistics = statistics;
    }

    @Override
    public Advertising.Location getLocation() {
        return mLocation;
    }

    public void setLocation(Advertising.Location location) {
        mLocation = location;
    }

    public Collection<AdsProvider> getProviders() {
        return mProviders;
    }

    public void setProviders(Collection<AdsProvider> providers) {
        mProviders = providers;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    @Nullable
    public AdsProvider getCurrent() {
        return mCurrent;
    }

    public void setCurrent(@Nullable AdsProvider current) {
        mCurrent = current;
    }

    /**
     * The method copies the providers into a list and locates the current one with indexOf. If
     * current is absent and the list is empty, it returns false and leaves current unchanged. If
     * current is absent otherwise, it selects the first provider and returns true. For providers
     * [A,B], calls starting from null give A (true), then B (true), then B again (false), because
     * at the end it stays on the last provider.
     */
    public boolean moveToNext() {
        List<AdsProvider> providers = new ArrayList<>(mProviders);
        int currentIndex = providers.indexOf(getCurrent());
        if (currentIndex < 0) {
            if (providers.size() < 1) {
                return false;
            } else {
                setCurrent(providers.get(0));
                return true;
            }
        } else {
            if (currentIndex + 1 < providers.size()) {
                setCurrent(providers.get(currentIndex + 1));
                return true;
            } else {
                setCurrent(providers.get(providers.size() - 1));
                return false;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual;
        if (this == o) isEqual = true;
        else if (o == null || getClass() != o.getClass()) isEqual = false;
        else {
            Interstitial that = (Interstitial) o;

            // Enum constants are compared by identity. Timeout, providers and statistics are
            // ignored, so two objects for the same location are equal.
            isEqual = mLocation == that.mLocation;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return mLocation != null ? mLocation.hashCode() : 0;
    }

    @Override
    public int compareTo(@NonNull Interstitial o) {
        // This throws NullPointerException if either location is null.
        return mLocation.compareTo(o.mLocation);
    }

    @Override
    public void mapFrom(Interstitial oldValue, Interstitial newValue) {
        // Only the location and timeout move onto newValue. Its id, statistics, providers and
        // current stay as they were.
        newValue.mLocation = oldValue.mLocation;
        newValue.mTimeout = oldValue.mTimeout;
    }


}

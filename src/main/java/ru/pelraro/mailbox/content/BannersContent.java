/*
 * ORMLite-persisted banner advertising content, one row per advertising location. Each row links
 * to its settings row and to banner and statistics collections that load eagerly. equals, hashCode
 * and ordering depend on the location alone. mapFrom carries the cached location over onto freshly
 * received content, and toString renders the settings and banners as JSON.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = BannersContent.TABLE_NAME)
public class BannersContent implements Comparable<BannersContent>, AdvertisingContent<BannersContent> {

    private static final long serialVersionUID = -6749539232476043866L;
    public static final String TABLE_NAME = "advertising_content";
    public static final String COL_NAME_SETTINGS = "settings";
    public static final String COL_NAME_BANNERS = "banners";
    public static final String COL_NAME_LOCATION = "location";
    public static final String COL_NAME_STATISTIC = "statistics";

    /**
     * Database-generated key, exposed as a Long through getId and setId.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    /**
     * Foreign key to the settings row's id column; foreignAutoRefresh makes ORMLite load the full
     * settings object whenever this row is read.
     */
    @DatabaseField(columnName = COL_NAME_SETTINGS, foreign = true, foreignAutoRefresh = true, foreignColumnName = "id")
    private AdvertisingSettingsImpl mAdvertisingSettings;

    /**
     * Stored as the enum constant's name; unique and non-null, so the table holds at most one row
     * per location, and hashCode relies on it being set.
     */
    @DatabaseField(columnName = COL_NAME_LOCATION, dataType = DataType.ENUM_STRING, unique = true, canBeNull = false)
    private Advertising.Location mLocation;

    /**
     * Eager foreign collections load together with the row; the ArrayList default gives objects
     * built in code a non-null, empty collection.
     */
    @ForeignCollectionField(eager = true, columnName = COL_NAME_BANNERS)
    private Collection<AdvertisingBanner> mAdvertisingBanners = new ArrayList<>();

    @ForeignCollectionField(eager = true, columnName = COL_NAME_STATISTIC)
    private Collection<AdsStatistic> mStatistics = new ArrayList<>();

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        this._id = id;
    }

    public AdvertisingSettingsImpl getSettings() {
        return mAdvertisingSettings;
    }

    public void setAdvertisingSettings(AdvertisingSettingsImpl advertisingSettings) {
        this.mAdvertisingSettings = advertisingSettings;
    }

    public Collection<AdvertisingBanner> getBanners() {
        return mAdvertisingBanners;
    }

    public void setAdvertisingBanners(Collection<AdvertisingBanner> advertisingBanners) {
        this.mAdvertisingBanners = advertisingBanners;
    }

    @Override
    public Advertising.Type getType() {
        return Advertising.Type.BANNERS;
    }

    @Override
    public Collection<AdsStatistic> getStatistics() {
        return mStatistics;
    }

    public void setStatistics(Collection<AdsStatistic> statistics) {
        this.mStatistics = statistics;
    }

    @Override
    public Advertising.Location getLocation() {
        return mLocation;
    }

    public void setLocation(Advertising.Location location) {
        mLocation = location;
    }

    @Override
    public String toString() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(COL_NAME_SETTINGS, getSettings());
            if (getBanners() != null) {
                // Arrays.toString joins each banner's toString inside brackets, so parsing
                // succeeds only if every banner prints valid JSON; a JSONException falls back to
                // Object.toString. Statistics are not included.
                jsonObject.put(COL_NAME_BANNERS, new JSONArray(Arrays.toString(getBanners().toArray())));
            }
        } catch (JSONException e) {
            return super.toString();
        }
        return jsonObject.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BannersContent)) {
            return false;
        }
        BannersContent other = (BannersContent) obj;
        // Enum constants are singletons, so identity comparison is enough; id, settings and both
        // collections are ignored.
        if (mLocation != other.mLocation) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return mLocation.hashCode();
    }

    @Override
    public int compareTo(@NonNull BannersContent another) {
        // The operands are swapped, so sorting orders content by descending enum ordinal of
        // location.
        return another.getLocation().compareTo(getLocation());
    }

    @Override
    public void mapFrom(BannersContent cachedContent, BannersContent freshContent) {
        // Only the location is copied from the cached instance into the fresh one; banners,
        // settings and statistics keep their fresh values.
        freshContent.mLocation = cachedContent.mLocation;
    }
}

/*
 * Maps one row of advertising_banner_stat through ORMLite: a statistic URL paired with the action
 * it records, optionally linked to a provider, banner content, banner or interstitial. Two
 * instances count as equal when URL and action type match, and hashCode agrees with that; toString
 * emits a small JSON object with a plain-text fallback, and mapFrom copies only the id, URL and
 * action type.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@DatabaseTable(tableName = AdsStatistic.TABLE_NAME)
@LogConfig(logTag = "AdvertisingSettings", logLevel = Level.D)
public class AdsStatistic implements BaseColumns, Serializable, EntityMapper<AdsStatistic>, Identifier<Long> {

    private static final long serialVersionUID = -2250106724643395032L;

    public static final String TABLE_NAME = "advertising_banner_stat";

    public static final String COL_NAME_TYPE = "type";

    private static final String COL_NAME_INTERSTITIAL_ID = "interstitial_id";

    public static final String COL_NAME_ADVERTISING_PROVIDER_ID = "provider_id";

    public static final String COL_NAME_ADVERTISING_BANNER_ID = "banner_id";

    public static final String COL_NAME_URL = "url";
    public static final String COL_NAME_CONTENT_ID = "content_id";

    /**
     * Stored by constant name, so constants can be reordered but not renamed without leaving
     * existing rows unmatched.
     */
    public enum ActionType {
        EXTERNAL_PROVIDER_ERROR,
        REQUEST_TIMEOUT_ERROR,
        SHOWNONSCROLL,
        CLICK,
        CLOSEDBYUSER,
        UNKNOWN,
        INJECT_MIN_LETTER_ERROR
    }

    /**
     * Primitive, so setId(null) fails with a NullPointerException on unboxing and an unsaved
     * instance reports 0 rather than null.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    @DatabaseField(columnName = COL_NAME_URL)
    private String mStatisticUrl;

    @DatabaseField(dataType = DataType.ENUM_STRING, columnName = COL_NAME_TYPE)
    private ActionType mActionType;

    /**
     * The four foreign links are refreshed automatically on read; equals, hashCode and mapFrom all
     * ignore them.
     */
    @DatabaseField(foreign = true, columnName = COL_NAME_ADVERTISING_PROVIDER_ID, foreignAutoRefresh = true)
    private AdsProvider mAdsProvider;

    @DatabaseField(foreign = true, columnName = COL_NAME_CONTENT_ID, foreignAutoRefresh = true)
    private BannersContent mBannersContent;

    @DatabaseField(foreign = true, columnName = COL_NAME_ADVERTISING_BANNER_ID, foreignAutoRefresh = true)
    private AdvertisingBanner mBanner;

    @DatabaseField(foreign = true, columnName = COL_NAME_INTERSTITIAL_ID, foreignAutoRefresh = true)
    private Interstitial mInterstitial;

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        _id = id;
    }

    public String getStatisticUrl() {
        return mStatisticUrl;
    }

    public void setUrl(String mUrl) {
        this.mStatisticUrl = mUrl;
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public void setActionType(ActionType mActionType) {
        this.mActionType = mActionType;
    }

    public AdsProvider getAdsProvider() {
        return mAdsProvider;
    }

    public void setAdsProvider(AdsProvider adsProvider) {
        mAdsProvider = adsProvider;
    }

    public BannersContent getBannersContent() {
        return mBannersContent;
    }

    public void setBannersContent(BannersContent bannersContent) {
        mBannersContent = bannersContent;
    }

    public AdvertisingBanner getBanner() {
        return mBanner;
    }

    public void setBanner(AdvertisingBanner banner) {
        this.mBanner = banner;
    }

    @Override
    public String toString() {
        // JSONObject.put with a null value removes the key, so a missing URL or type is simply
        // absent from the output; the enum is written through its string form.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url", getStatisticUrl());
            jsonObject.put("type", getActionType());
        } catch (JSONException jsonException) {
            // On a JSON failure the error is printed and the hand-built form below is returned
            // instead, so a JSONException does not escape toString.
            jsonException.printStackTrace();
            return toStringInternal();
        }

        return jsonObject.toString();
    }

    private String toStringInternal() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append("AdsStatistic [ ")
                .append("mStatisticUrl : ")
                .append(getStatisticUrl())
                .append(", mActionType : ")
                .append(getActionType())
                .append(" ]");
        return stringBuilder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof AdsStatistic)) {
            return false;
        }
        AdsStatistic other = (AdsStatistic) o;
        // URL is compared null-safely: two null URLs match, a null and a non-null do not.
        if (getStatisticUrl() == null) {
            if (other.getStatisticUrl() != null) {
                return false;
            }
        } else if (!getStatisticUrl().equals(other.getStatisticUrl())) {
            return false;
        }

        // Action types compare by reference, which suffices for enum constants; null matches only
        // null.
        if (getActionType() == null) {
            if (other.getActionType() != null) {
                return false;
            }
        } else if (getActionType() != other.getActionType()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the enum's name rather than the constant itself, whose hash is identity-based, so
        // the value is the same in every process and matches equals; for URL null and type CLICK
        // the result is 31 * 0 + "CLICK".hashCode().
        return (31 * (getStatisticUrl() != null ? getStatisticUrl().hashCode() : 0)
                + (getActionType() != null ? getActionType().name().hashCode() : 0));
    }

    public void setInterstitial(Interstitial interstitial) {
        this.mInterstitial = interstitial;
    }

    public Interstitial getInterstitial() {
        return mInterstitial;
    }

    @Override
    public void mapFrom(AdsStatistic source, AdsStatistic dest) {
        // Leaves provider, banner content, banner and interstitial of dest as they were.
        dest._id = source._id;
        dest.mActionType = source.mActionType;
        dest.mStatisticUrl = source.mStatisticUrl;
    }
}

/*
 * Models one persisted advertising banner. It holds its ORMLite columns, a link to the banner
 * content, eagerly loaded lists of mediation providers and statistics, and a sender regex. Callers
 * step through the providers with moveToNext, which keeps the chosen one in the transient
 * mCurrent, and getCurrentProvider and getCurrentMediationPosition read that cursor back.
 * isSenderExist decides whether a sender may see the banner, compareTo orders banners by content
 * id and then by their own id, and mapFrom copies the editable settings from one banner onto
 * another.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@DatabaseTable(tableName = AdvertisingBanner.TABLE_NAME)
@LogConfig(logLevel = Level.D, logTag = "AdvertisingBanner")
public class AdvertisingBanner implements
        BaseColumns,
        Serializable,
        Comparable<AdvertisingBanner>,
        EntityMapper<AdvertisingBanner>,
        Identifier<Long> {

    private static final long serialVersionUID = 4582997764859027933L;

    public static final String TABLE_NAME = "advertising_banners";

    public static final String COL_NAME_ADVERTISING_CONTENT = "content";

    public static final String COL_NAME_CAN_BE_CLOSED = "can_be_closed";

    public static final String COL_NAME_MEDIATIONS_LIST = "mediations_list";

    public static final String COL_NAME_STATISTIC = "statistic";

    public static final String COL_CLOSE_TIMESTAMP = "close_timestamp";

    public static final String COL_CLOSE_SENDER_PATTERN = "sender_validator";

    /**
     * ORMLite assigns this on insert because generatedId is set.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    @DatabaseField(columnName = COL_CLOSE_TIMESTAMP)
    private long mCloseTimestamp;

    /**
     * Loaded together with the banner because foreignAutoRefresh is on; compareTo needs it to be
     * non-null.
     */
    @DatabaseField(columnName = COL_NAME_ADVERTISING_CONTENT, foreign = true, foreignAutoRefresh = true)
    private BannersContent mBannersContent;

    /**
     * Starts as an immutable empty list, so it must be replaced through setAdsProviders or an
     * ORMLite load rather than added to; getAdsProviders and moveToNext read it through a copy.
     */
    @ForeignCollectionField(columnName = COL_NAME_MEDIATIONS_LIST, eager = true)
    private Collection<AdsProvider> mMediation = Collections.emptyList();

    @ForeignCollectionField(columnName = COL_NAME_STATISTIC, eager = true)
    private Collection<AdsStatistic> mStatistics = new ArrayList<>();

    /**
     * Cursor for moveToNext. It is transient and not a database column, so it is lost on
     * serialization and on reload; it stays null until the first moveToNext.
     */
    private transient @Nullable AdsProvider mCurrent;

    /**
     * Regular expression checked by isSenderExist; an empty or null value puts no restriction on
     * senders.
     */
    @DatabaseField(columnName = COL_CLOSE_SENDER_PATTERN)
    private String mSenderPattern;

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        this._id = id;
    }

    @DatabaseField(columnName = COL_NAME_CAN_BE_CLOSED)
    private boolean mCanBeClosed;

    public boolean canBeClosed() {
        return mCanBeClosed;
    }

    public void setCanBeClosed(boolean canClosed) {
        mCanBeClosed = canClosed;
    }

    public Collection<AdsStatistic> getStatistics() {
        return mStatistics;
    }

    public void setStatistics(Collection<AdsStatistic> statistics) {
        this.mStatistics = statistics;
    }

    @Nullable public AdsProvider getCurrentProvider() {
        return mCurrent;
    }

    private void setCurrentProvider(AdsProvider provider) {
        mCurrent = provider;
    }

    /**
     * Advances the cursor and reports whether it moved forward. With providers [A, B, C]: null
     * goes to A and returns true, A goes to B and returns true, B goes to C and returns true, and
     * C stays on C and returns false. indexOf relies on AdsProvider equality.
     */
    public boolean moveToNext() {
        final List<AdsProvider> adsProviders = getAdsProviders();
        final int index = adsProviders.indexOf(getCurrentProvider());
        // No current provider yet, or the current one is no longer in the list, so start at the
        // first. There must be at least one provider, because get(0) on an empty list throws
        // IndexOutOfBoundsException.
        if (index < 0) {
            setCurrentProvider(adsProviders.get(0));
        } else if (index + 1 < adsProviders.size()) {
            setCurrentProvider(adsProviders.get(index + 1));
        } else {
            // At the end the cursor stays on the last provider, and false tells the caller there
            // is nothing further.
            setCurrentProvider(adsProviders.get(adsProviders.size() - 1));
            return false;
        }
        return true;
    }

    public int getCurrentMediationPosition() {
        // Returns -1 before the first moveToNext or when the current provider is not in the list.
        return getAdsProviders().indexOf(getCurrentProvider());
    }

    @NotNull
    public List<AdsProvider> getAdsProviders() {
        // A fresh copy on each call, so callers may change the list without touching the stored
        // collection; the provider objects themselves are shared.
        return new ArrayList<>(mMediation);
    }

    public BannersContent getBannersContent() {
        return mBannersContent;
    }

    public void setBannersContent(BannersContent bannersContent) {
        mBannersContent = bannersContent;
    }

    public void setAdsProviders(Collection<AdsProvider> mediation) {
        mMediation = mediation;
    }

    public long getCloseTimestamp() {
        return mCloseTimestamp;
    }

    public void setCloseTimestamp(long closeTimestamp) {
        mCloseTimestamp = closeTimestamp;
    }

    @Nullable public String getSenderPattern() {
        return mSenderPattern;
    }

    public void setSenderPattern(String senderPattern) {
        mSenderPattern = senderPattern;
    }

    @Override
    public int compareTo(AdvertisingBanner another) {
        // Content id decides first and the banner's own id breaks ties; both banners must have
        // non-null content.
        final int compareWithAdsContent = mBannersContent.getId().compareTo(another.getBannersContent().getId());
        if (compareWithAdsContent == 0) {
            return getId().compareTo(another.getId());
        }
        return compareWithAdsContent;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // Only the closable flag is written; on a JSONException the field-by-field form is
            // returned instead.
            json.put(COL_NAME_CAN_BE_CLOSED, canBeClosed());
        } catch (JSONException e) {
            e.printStackTrace();
            return toStringInternal();
        }
        return json.toString();
    }

    private String toStringInternal() {
        final StringBuilder sb = new StringBuilder("AdvertisingBanner{");
        sb.append("mCloseTimestamp=").append(mCloseTimestamp);
        sb.append(", mCurrent=").append(mCurrent);
        sb.append(", mSenderValidator='").append(mSenderPattern).append('\'');
        sb.append(", mCanBeClosed=").append(mCanBeClosed);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdvertisingBanner that = (AdvertisingBanner) o;

        // Also compares the transient cursor, so two copies of the same row stop being equal once
        // one of them has moved to a different provider.
        return (_id == that._id)
                && mCanBeClosed == that.mCanBeClosed
                && mCloseTimestamp == that.mCloseTimestamp
                && (mBannersContent != null ? mBannersContent.equals(that.mBannersContent) : that.mBannersContent == null)
                && (mMediation != null ? mMediation.equals(that.mMediation) : that.mMediation == null)
                && (mStatistics != null ? mStatistics.equals(that.mStatistics) : that.mStatistics == null)
                && (mCurrent != null ? mCurrent.equals(that.mCurrent) : that.mCurrent == null)
                && (mSenderPattern != null ? mSenderPattern.equals(that.mSenderPattern) : that.mSenderPattern == null);

    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal banners always get equal hashes;
        // the timestamp is folded as high bits XOR low bits.
        int result = (mCanBeClosed ? 1 : 0);
        result = 31 * result + (mMediation != null ? mMediation.hashCode() : 0);
        result = 31 * result + (int) (mCloseTimestamp ^ (mCloseTimestamp >>> 32));
        result = 31 * result + (mSenderPattern != null ? mSenderPattern.hashCode() : 0);

        return result;
    }

    @Override
    public void mapFrom(AdvertisingBanner initial, AdvertisingBanner target) {
        target.mCanBeClosed = initial.canBeClosed();
        // The collection reference is shared, not copied, so later changes to it show through both
        // banners. The target's id, content, statistics and cursor are left as they were.
        target.mMediation = initial.mMediation;
        target.setCloseTimestamp(initial.getCloseTimestamp());
        target.setSenderPattern(initial.getSenderPattern());
    }

    public boolean isSenderExist(@Nullable String checkedSender) {
        final String patternSender = getSenderPattern();
        // No pattern means no restriction, so every sender passes, even null.
        if (TextUtils.isEmpty(patternSender)) {
            return true;
        }
        if (checkedSender == null) {
            return false;
        }
        // The pattern is compiled on each call; an invalid pattern throws PatternSyntaxException
        // here.
        final Pattern pattern = Pattern.compile(patternSender);
        return pattern.matcher(checkedSender).matches();
    }
}

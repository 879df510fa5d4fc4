/*
 * Holds one persisted row of advertising placement settings and answers the AdvertisingSettings
 * queries from its fields. Folder checks go to the stored AllowedFolders rule, which the database
 * keeps by constant name. getCopy builds a new instance carrying every field, while mapFrom
 * overwrites an existing instance with every field except the banner content. equals, hashCode and
 * toString all look at the same eight numeric and boolean settings and ignore the id, allowed
 * folders, last refresh and content.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@DatabaseTable(tableName = AdvertisingSettingsImpl.TABLE_NAME)
@LogConfig(logLevel = Level.D, logTag = "AdvertisingSettingsImpl")
public class AdvertisingSettingsImpl implements BaseColumns, AdvertisingSettings, EntityMapper<AdvertisingSettingsImpl>, Identifier<Long> {

    private static final long serialVersionUID = -1339196153012188821L;

    public static final String TABLE_NAME = "advertising_settings";

    public static final String COL_NAME_FIRST_BANNER_POSITION = "first";

    public static final String COL_NAME_INTERVAL = "interval";

    public static final String COL_NAME_MIN_LETTERS_FOR_INJECTION = "min_letters_for_injection";

    public static final String COL_NAME_BANNERS_TTL = "banners_ttl";

    public static final String COL_NAME_ADVERTISING_CONTENT = "content";

    public static final String COL_NAME_CLOSE_DURATION = "close_duration";

    public static final String COL_NAME_PREFETCH = "prefetch_before";

    public static final String COL_NAME_ENABLE_FOREGROUND_RELOAD = "reload_enabled";

    public static final String COL_NAME_LAST_REFRESH = "last_refresh";

    public static final String COL_NAME_ALLOWED_FOLDERS = "allowed_folders";

    public static final String COL_NAME_NEED_BOLD_TITLE = "bold_title";

    /**
     * Each rule has an allow list and a deny list. An empty allow list means every folder passes
     * it, and the deny list always wins. INBOXONLY accepts only the inbox. EXCEPTSEARCHFOLDERS
     * denies the virtual folders. BASICONLY also denies Sent and Drafts.
     */
    public enum AllowedFolders {
        ALL(new Long[0]),
        INBOXONLY(new Long[]{MailBoxFolder.FOLDER_ID_INBOX}),
        EXCEPTSEARCHFOLDERS(new Long[0], MailBoxFolder.FOLDER_ID_ALL_FLAGGED, MailBoxFolder.FOLDER_ID_ALL_UNREAD, MailBoxFolder.FOLDER_ID_ALL_WITH_ATTACHMENTS),
        BASICONLY(new Long[0], MailBoxFolder.FOLDER_ID_ALL_FLAGGED, MailBoxFolder.FOLDER_ID_ALL_UNREAD, MailBoxFolder.FOLDER_ID_ALL_WITH_ATTACHMENTS, MailBoxFolder.FOLDER_ID_SENT, MailBoxFolder.FOLDER_ID_DRAFTS);

        private final List<Long> mFoldersWithBanners;
        private final List<Long> mFoldersWithoutBanners;

        /**
         * The first argument is the allow list and the varargs are the deny list; Arrays.asList
         * gives fixed-size lists backed by these arrays.
         */
        AllowedFolders(Long[] foldersWithBanners, Long... overriddenFolders) {
            mFoldersWithBanners = Arrays.asList(foldersWithBanners);
            mFoldersWithoutBanners = Arrays.asList(overriddenFolders);
        }

        private boolean isFolderInFoldersWithBanners(long folderId) {
            // The long argument is boxed to Long, so contains matches by value against the Long
            // folder constants.
            return mFoldersWithBanners.contains(folderId);
        }

        private boolean isFolderInFoldersWithoutBanners(long folderId) {
            return mFoldersWithoutBanners.contains(folderId);
        }

        public boolean isFolderAllowed(long folderId) {
            // For INBOXONLY with the inbox id, the id is in the allow list and not denied, so the
            // result is true; with the sent id, the allow list is non-empty and lacks it, so
            // false. For BASICONLY with the drafts id, the empty allow list passes, but drafts is
            // denied, so false.
            return (isFolderInFoldersWithBanners(folderId) || mFoldersWithBanners.isEmpty()) && !isFolderInFoldersWithoutBanners(folderId);
        }
    }

    /**
     * ORMLite assigns this on insert because generatedId is set.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    @DatabaseField(columnName = COL_NAME_FIRST_BANNER_POSITION)
    private int mFirstBannerPosition;

    @DatabaseField(columnName = COL_NAME_INTERVAL)
    private int mInterval;

    @DatabaseField(columnName = COL_NAME_BANNERS_TTL)
    private long mBannerTtl;

    @DatabaseField(columnName = COL_NAME_ADVERTISING_CONTENT, foreign = true, foreignAutoRefresh = true)
    private BannersContent mBannersContent;

    @DatabaseField(columnName = COL_NAME_CLOSE_DURATION)
    private long mCloseTimeout;

    @DatabaseField(columnName = COL_NAME_PREFETCH)
    private int mPrefetch;

    @DatabaseField(columnName = COL_NAME_ENABLE_FOREGROUND_RELOAD)
    private boolean mForegroundReloadEnabled;

    @DatabaseField(columnName = COL_NAME_LAST_REFRESH)
    private long mLastRefresh;

    /**
     * ENUM_STRING stores the constant's name, so after a constant is renamed or removed, rows
     * saved under the old name no longer map to a constant. isFolderAllowed needs this field to be
     * set.
     */
    @DatabaseField(columnName = COL_NAME_ALLOWED_FOLDERS, dataType = DataType.ENUM_STRING)
    private AllowedFolders mAllowedFolders;

    @DatabaseField(columnName = COL_NAME_NEED_BOLD_TITLE)
    private boolean mNeedBoldTitle;

    @DatabaseField(columnName = COL_NAME_MIN_LETTERS_FOR_INJECTION)
    private int mLetterInjectionMin;

    /**
     * Sets all twelve fields on a new instance, including id and last refresh, through the
     * setters.
     */
    public AdvertisingSettingsImpl getCopy() {
        AdvertisingSettingsImpl advertisingSettings = new AdvertisingSettingsImpl();
        // The content object is shared by reference with the copy, not duplicated.
        advertisingSettings.setBannersContent(getBannersContent());
        advertisingSettings.setFirstBannerPosition(getFirstPosition());
        advertisingSettings.setInterval(getInterval());
        advertisingSettings.setAllowedFolders(getAllowedFolders());
        advertisingSettings.setBannerTtl(getBannerTtl());
        advertisingSettings.setCloseTimeout(getCloseTimeout());
        advertisingSettings.setNeedBoldTitle(needBoldTitle());
        advertisingSettings.setPrefetch(getPrefetchDistance());
        advertisingSettings.setLetterInjectionMin(getLetterInjectionMin());
        advertisingSettings.setForegroundReloadEnabled(isForegroundReloadEnabled());
        advertisingSettings.setId(getId());
        advertisingSettings.setLastRefresh(getLastRefresh());
        return advertisingSettings;
    }

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        _id = id;
    }

    @Override
    public int getFirstPosition() {
        return mFirstBannerPosition;
    }

    public void setFirstBannerPosition(int firstPosition) {
        this.mFirstBannerPosition = firstPosition;
    }

    @Override
    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int interval) {
        this.mInterval = interval;
    }

    public boolean needBoldTitle() {
        return mNeedBoldTitle;
    }

    public void setNeedBoldTitle(boolean needBoldTitle) {
        mNeedBoldTitle = needBoldTitle;
    }

    @Override
    public int getLetterInjectionMin() {
        return mLetterInjectionMin;
    }

    public void setLetterInjectionMin(int letterInjectionMin) {
        this.mLetterInjectionMin = letterInjectionMin;
    }

    @Override
    public AllowedFolders getAllowedFolders() {
        return mAllowedFolders;
    }

    public void setAllowedFolders(AllowedFolders allowedFolders) {
        this.mAllowedFolders = allowedFolders;
    }

    @Override
    public boolean isFolderAllowed(long folderId) {
        // Delegates to the stored rule; if no rule has been set, this throws NullPointerException.
        return mAllowedFolders.isFolderAllowed(folderId);
    }

    @Override
    public long getBannerTtl() {
        return mBannerTtl;
    }

    public void setBannerTtl(long bannerTtl) {
        this.mBannerTtl = bannerTtl;
    }

    public long getCloseTimeout() {
        return mCloseTimeout;
    }

    public void setCloseTimeout(long closeTimeout) {
        mCloseTimeout = closeTimeout;
    }

    @Override
    public int getPrefetchDistance() {
        return mPrefetch;
    }

    public void setPrefetch(int prefetch) {
        mPrefetch = prefetch;
    }

    public boolean isForegroundReloadEnabled() {
        return mForegroundReloadEnabled;
    }

    public void setForegroundReloadEnabled(boolean foregroundReloadEnabled) {
        mForegroundReloadEnabled = foregroundReloadEnabled;
    }

    @Override
    public long getLastRefresh() {
        return mLastRefresh;
    }

    public void setLastRefresh(long lastRefresh) {
        mLastRefresh = lastRefresh;
    }

    public BannersContent getBannersContent() {
        return mBannersContent;
    }

    public void setBannersContent(BannersContent bannersContent) {
        mBannersContent = bannersContent;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // The JSON form covers the same eight settings that equals compares; on a
            // JSONException the plain-text form is returned instead.
            json.put(COL_NAME_FIRST_BANNER_POSITION, getFirstPosition());
            json.put(COL_NAME_INTERVAL, getInterval());
            json.put(COL_NAME_NEED_BOLD_TITLE, needBoldTitle());
            json.put(COL_NAME_MIN_LETTERS_FOR_INJECTION, getLetterInjectionMin());
            json.put(COL_NAME_BANNERS_TTL, getBannerTtl());
            json.put(COL_NAME_CLOSE_DURATION, getCloseTimeout());
            json.put(COL_NAME_PREFETCH, getPrefetchDistance());
            json.put(COL_NAME_ENABLE_FOREGROUND_RELOAD, isForegroundReloadEnabled());
        } catch (JSONException e) {
            e.printStackTrace();
            return toStringInternal();
        }
        return json.toString();
    }

    private String toStringInternal() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AdvertisingSettings [ ");
        // Unlike the JSON form, the fallback text also includes the id.
        sb.append("id : ").append(getId());
        sb.append(", mFirstBannerPosition : ").append(getFirstPosition());
        sb.append(", mInterval : ").append(getInterval());
        sb.append(", mNeedBoldTitle : ").append(needBoldTitle());
        sb.append(", mLetterInjectionMin : ").append(getLetterInjectionMin());
        sb.append(", mBannerTtl : ").append(getBannerTtl());
        sb.append(", mCloseTimeout : ").append(getCloseTimeout());
        sb.append(", mPrefetch : ").append(getPrefetchDistance());
        sb.append(", mForegroundReloadEnabled : ").append(isForegroundReloadEnabled());
        sb.append(" ]");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        int result = needBoldTitle() ? 1231 : 1237;
        result = prime * result + getFirstPosition();
        result = prime * result + getInterval();
        result = prime * result + getLetterInjectionMin();
        // The cast keeps only the low 32 bits of the long; equal values still hash equally.
        result = prime * result + (int) getBannerTtl();
        result = prime * result + (int) getCloseTimeout();
        // Prefetch and the reload flag are added in the same step; for example, prefetch 3 with
        // reload on adds 3 + 1231 = 1234.
        result = prime * result + getPrefetchDistance() + (isForegroundReloadEnabled() ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The instanceof check lets a subclass instance compare equal to this class, unlike
        // AdvertisingBanner's getClass check.
        if (!(obj instanceof AdvertisingSettingsImpl))
            return false;
        AdvertisingSettingsImpl other = (AdvertisingSettingsImpl) obj;
        if (getFirstPosition() != other.getFirstPosition())
            return false;
        if (getInterval() != other.getInterval())
            return false;
        if (getLetterInjectionMin() != other.getLetterInjectionMin())
            return false;
        if (getBannerTtl() != other.getBannerTtl())
            return false;
        if (getCloseTimeout() != other.getCloseTimeout())
            return false;
        if (getPrefetchDistance() != other.getPrefetchDistance())
            return false;
        if (needBoldTitle() != other.needBoldTitle())
            return false;
        if (isForegroundReloadEnabled() != other.isForegroundReloadEnabled())
            return false;
        return true;
    }

    @Override
    public void mapFrom(AdvertisingSettingsImpl initial, AdvertisingSettingsImpl target) {
        // Copying the id makes target take over the identity of initial's row.
        target._id = initial._id;
        target.mAllowedFolders = initial.mAllowedFolders;
        target.mBannerTtl = initial.mBannerTtl;
        target.mCloseTimeout = initial.mCloseTimeout;
        target.mFirstBannerPosition = initial.mFirstBannerPosition;
        target.mForegroundReloadEnabled = initial.mForegroundReloadEnabled;
        target.mInterval = initial.mInterval;
        target.mLastRefresh = initial.mLastRefresh;
        target.mLetterInjectionMin = initial.mLetterInjectionMin;
        target.mNeedBoldTitle = initial.mNeedBoldTitle;
        target.mPrefetch = initial.mPrefetch;
    }

}

/*
 * Maps one row of the ads_mediation table through ORMLite annotations: an ad source with its
 * display colours, texts, rating, tracking link and optional call-to-action settings, linked to a
 * banner or interstitial and owning a collection of statistic rows. Enum columns are stored by
 * constant name. mapFrom copies the scalar state of one instance into another, and the nested Type
 * enum ties each provider kind to an AdsBinderFactory and an ImageDownloader.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.fragments.adapter.AdsBinderFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandAvatarDownloader;
import unnamed.PreviewAvatarDownloader;
import unnamed.UrlImageDownloader;
import unnamed.ImageDownloader;
import unnamed.ImageParameters;

@DatabaseTable(tableName = AdsProvider.TABLE_NAME)
@LogConfig(logTag = "AdsProvider", logLevel = Level.D)
public class AdsProvider implements BaseColumns, Serializable, EntityMapper<AdsProvider>, Identifier<Long> {

    private static final long serialVersionUID = 4789372471859777420L;

    public static final String TABLE_NAME = "ads_mediation";
    /**
     * Kept private while the other column names are public; it still names the foreign-key column
     * of mInterstitial below.
     */
    private static final String COL_NAME_INTERSTITIAL_ID = "interstitial_id";
    public static final String COL_NAME_BANNER_ID = "banner_id";
    public static final String COL_NAME_PROVIDER = "provider";
    public static final String COL_NAME_TRACK_LINK = "tracking_link";
    public static final String COL_NAME_TITLE = "title";
    public static final String COL_NAME_ICON_URL = "icon_url";
    public static final String COL_NAME_STATISTIC_COLLECTION = "statistic";
    public static final String COL_NAME_CTA = "call_to_action";
    public static final String COL_NAME_DESCRIPTION = "description";
    public static final String COL_NAME_PLACEMENT_ID = "placement_id";
    public static final String COL_NAME_URL_SCHEME = "url_scheme";
    public static final String COL_NAME_CTA_TITLE = "call_to_action_title";
    public static final String COL_NAME_CTA_VISIBILITY = "call_to_action_visibility";
    public static final String COL_NAME_DELAY_TIMEOUT = "timeout";
    public static final String COL_NAME_CONTENT_BG_COLOR = "content_bg_color";
    public static final String COL_NAME_STROKE_COLOR = "stroke_color";
    public static final String COL_NAME_RATING = "rating";
    public static final String COL_NAME_CTA_BORDER_COLOR = "call_to_action_border_color";
    public static final String COL_NAME_EXTERN_ID = "extern_id";
    public static final String COL_NAME_TYPE = "type";

    /**
     * Boxed so an unsaved instance has a null id; ORMLite fills it from the generated key on
     * insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Long _id;

    /**
     * Colour ints default to Color.TRANSPARENT, so an instance whose colours are never set keeps a
     * fully transparent background and stroke.
     */
    @ColorInt
    @DatabaseField(columnName = COL_NAME_CONTENT_BG_COLOR)
    private int mBgColor = Color.TRANSPARENT;

    @ColorInt
    @DatabaseField(columnName = COL_NAME_STROKE_COLOR)
    private int mStrokeColor = Color.TRANSPARENT;

    /**
     * Stored as the enum constant's name and must not be null, so renaming a Type constant stops
     * it matching existing rows, while reordering constants has no effect on them.
     */
    @DatabaseField(canBeNull = false, columnName = COL_NAME_PROVIDER, dataType = DataType.ENUM_STRING)
    private Type mProvider;

    @DatabaseField(columnName = COL_NAME_TITLE)
    private String mTitle;

    @DatabaseField(columnName = COL_NAME_DESCRIPTION)
    private String mDescription;

    @DatabaseField(columnName = COL_NAME_EXTERN_ID)
    private String mExternId;

    @DatabaseField(columnName = COL_NAME_PLACEMENT_ID)
    private String mPlacementId;

    @DatabaseField(columnName = COL_NAME_URL_SCHEME)
    private String mUrlScheme;

    @DatabaseField(columnName = COL_NAME_RATING)
    private double mRating;

    @DatabaseField(columnName = COL_NAME_ICON_URL)
    private String mIconUrl;

    @DatabaseField(columnName = COL_NAME_TRACK_LINK)
    private String mTrackLink;

    /**
     * Eager, so ORMLite loads the statistic rows together with this provider; the empty ArrayList
     * only covers instances built in code before they are saved or loaded.
     */
    @ForeignCollectionField(columnName = COL_NAME_STATISTIC_COLLECTION, eager = true)
    private Collection<AdsStatistic> mStatistic = new ArrayList<>();

    @ColorInt
    @DatabaseField(columnName = COL_NAME_CTA)
    private int mCtaColor;

    /**
     * May be null; unlike the CTA colour field it is not part of hashCode.
     */
    @Nullable
    @DatabaseField(columnName = COL_NAME_CTA_TITLE)
    private String mCtaTitle;

    @DatabaseField(columnName = COL_NAME_CTA_VISIBILITY)
    private boolean mCtaVisible;

    @ColorInt
    @DatabaseField(columnName = COL_NAME_CTA_BORDER_COLOR)
    private int mCtaBorderColor;

    @DatabaseField(columnName = COL_NAME_DELAY_TIMEOUT)
    private int mDelayTimeout;

    /**
     * Banner and interstitial are foreign rows refreshed automatically when this row is read;
     * mapFrom and hashCode leave both out.
     */
    @DatabaseField(foreign = true, columnName = COL_NAME_BANNER_ID, foreignAutoRefresh = true)
    private AdvertisingBanner mBanner;

    @DatabaseField(foreign = true, columnName = COL_NAME_INTERSTITIAL_ID, foreignAutoRefresh = true)
    private Interstitial mInterstitial;

    /**
     * Like mProvider, stored by constant name, but this column may be null.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING, columnName = COL_NAME_TYPE)
    private BannerType mType;

    public AdvertisingBanner getBanner() {
        return mBanner;
    }

    public void setBanner(AdvertisingBanner banner) {
        this.mBanner = banner;
    }

    public @ColorInt
    int getBgColor() {
        return mBgColor;
    }

    public void setBgColor(int mWrapperColor) {
        this.mBgColor = mWrapperColor;
    }

    public @ColorInt
    int getStrokeColor() {
        return mStrokeColor;
    }

    /**
     * Returns the provider kind held in mProvider, the value set through setProvider.
     */
    public Type getType() {
        return mProvider;
    }

    public void setProvider(Type provider) {
        this.mProvider = provider;
    }

    public void setStrokeColor(int mStrokeColor) {
        this.mStrokeColor = mStrokeColor;
    }

    public String getTrackLink() {
        return mTrackLink;
    }

    public void setTrackLink(String mTrackLink) {
        this.mTrackLink = mTrackLink;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String mIconUrl) {
        this.mIconUrl = mIconUrl;
    }

    public double getRating() {
        return mRating;
    }

    public void setRating(double mRating) {
        this.mRating = mRating;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public void setPlacementId(String mPlacementId) {
        this.mPlacementId = mPlacementId;
    }

    public String getUrlScheme() {
        return mUrlScheme;
    }

    public void setUrlScheme(String mUrlScheme) {
        this.mUrlScheme = mUrlScheme;
    }

    public String getExternId() {
        return mExternId;
    }

    public void setExternId(String mExternId) {
        this.mExternId = mExternId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public int getCtaColor() {
        return mCtaColor;
    }

    public void setCtaColor(int mCtaColor) {
        this.mCtaColor = mCtaColor;
    }

    public String getCtaTitle() {
        return mCtaTitle;
    }

    public void setCtaTitle(String mCtaTitle) {
        this.mCtaTitle = mCtaTitle;
    }

    public boolean isCtaVisible() {
        return mCtaVisible;
    }

    public void setCtaVisible(boolean mCtaVisible) {
        this.mCtaVisible = mCtaVisible;
    }

    public int getCtaBorderColor() {
        return mCtaBorderColor;
    }

    public void setCtaBorderColor(int mCtaBorderColor) {
        this.mCtaBorderColor = mCtaBorderColor;
    }

    public int getDelayTimeout() {
        return mDelayTimeout;
    }

    public void setDelayTimeout(int mDelayTimeout) {
        this.mDelayTimeout = mDelayTimeout;
    }

    /**
     * Hands out the field itself, so changes made by the caller land in this instance's
     * collection.
     */
    public Collection<AdsStatistic> getStatistic() {
        return mStatistic;
    }

    public void setStatistic(Collection<AdsStatistic> mStatistic) {
        this.mStatistic = mStatistic;
    }

    public BannerType getBannerType() {
        return mType;
    }

    public void setBannerType(BannerType mType) {
        this.mType = mType;
    }

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        _id = id;
    }

    public void setInterstitial(Interstitial interstitial) {
        this.mInterstitial = interstitial;
    }

    public Interstitial getInterstitial() {
        return mInterstitial;
    }

    @Override
    public int hashCode() {
        // Uses 31 as multiplier over the colours, provider, texts, rating, links, delay, CTA
        // colour and banner type; id, CTA title, visibility and border colour, statistics, banner
        // and interstitial are left out. For example bg colour 1 and stroke colour 2 start the
        // result at 31 * 1 + 2 = 33.
        int result = 31 * mBgColor + mStrokeColor;
        result = 31 * result + (mProvider != null ? mProvider.hashCode() : 0);
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        result = 31 * result + (mExternId != null ? mExternId.hashCode() : 0);
        result = 31 * result + (mPlacementId != null ? mPlacementId.hashCode() : 0);
        result = 31 * result + (mUrlScheme != null ? mUrlScheme.hashCode() : 0);
        // Folds the 64 bits of the double into an int by XOR of its high and low halves; a rating
        // of 1.0 has bits 0x3FF0000000000000, so it contributes 0x3FF00000 before the next
        // multiply.
        long temp = Double.doubleToLongBits(mRating);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (mIconUrl != null ? mIconUrl.hashCode() : 0);
        result = 31 * result + (mTrackLink != null ? mTrackLink.hashCode() : 0);
        result = 31 * result + mDelayTimeout;
        result = 31 * result + mCtaColor;
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    @Override
    public void mapFrom(AdsProvider source, AdsProvider dest) {
        // Copies id, CTA settings, colours, texts, rating, links, statistics, provider, delay and
        // banner type from source into dest; dest keeps its own banner and interstitial.
        dest._id = source._id;
        dest.mCtaColor = source.mCtaColor;
        dest.mCtaTitle = source.mCtaTitle;
        dest.mCtaVisible = source.mCtaVisible;
        dest.mCtaBorderColor = source.mCtaBorderColor;
        dest.mBgColor = source.mBgColor;
        dest.mStrokeColor = source.mStrokeColor;
        dest.mTitle = source.mTitle;
        dest.mDescription = source.mDescription;
        dest.mExternId = source.mExternId;
        dest.mPlacementId = source.mPlacementId;
        dest.mUrlScheme = source.mUrlScheme;
        dest.mRating = source.mRating;
        dest.mIconUrl = source.mIconUrl;
        dest.mTrackLink = source.mTrackLink;
        // Copies the collection reference, so both instances then share one statistic collection.
        dest.mStatistic = source.mStatistic;
        dest.mProvider = source.mProvider;
        dest.mDelayTimeout = source.mDelayTimeout;
        dest.mType = source.mType;
    }

    @Override
    public String toString() {
        // Prints only the linked banner and interstitial and the two enums; the two foreign
        // objects are rendered through their own toString.
        return "AdsProvider{" +
                "mBanner=" + mBanner +
                ", mInterstitial=" + mInterstitial +
                ", mProvider=" + mProvider +
                ", mBannerType=" + mType +
                '}';
    }

    /**
     * Format of the ad, persisted by name in the type column.
     */
    public static enum BannerType {
        NATIVE,
        NATIVE_WEB,
        UNSUPPORTED_FORMAT
    }

    /**
     * Provider kinds; each constant supplies its AdsBinderFactory once at class load and overrides
     * getAvatarDownloader, which returns a new downloader on every call.
     */
    public static enum Type {
        RB_SERVER(new AdsBinderFactory.PubNative()) {
            @Override
            public ImageDownloader getAvatarDownloader() {
                return new CommandAvatarDownloader();
            }
        },
        /**
         * The only kind that uses PreviewAvatarDownloader; the other three use
         * CommandAvatarDownloader.
         */
        FACEBOOK(new AdsBinderFactory.Facebook()) {
            @Override
            public ImageDownloader getAvatarDownloader() {
                return new PreviewAvatarDownloader();
            }
        },
        GOOGLE(new AdsBinderFactory.Google()) {
            @Override
            public ImageDownloader getAvatarDownloader() {
                return new CommandAvatarDownloader();
            }
        }, FLURRY(new AdsBinderFactory.Flurry()) {
            @Override
            public ImageDownloader getAvatarDownloader() {
                // An anonymous CommandAvatarDownloader whose downloadToStream first checks the
                // local file system.
                return new CommandAvatarDownloader() {
                    @Override
                    public ImageDownloader.DownloadResult downloadToStream(ImageParameters copyParams, Context context, int imageWith, int imageHeight) {
                        // a local file path is read directly, anything else goes through the default download
                        String url = Uri.parse(copyParams.getUrl()).getEncodedPath();
                        if (new File(url).exists()) {
                            return new UrlImageDownloader().downloadToStream(new ImageParameters(url), context, imageWith, imageHeight);
                        } else {
                            return super.downloadToStream(new ImageParameters(url), context, imageWith, imageHeight);
                        }
                    }
                };
            }
        };

        /**
         * Set once per constant by the constructor and shared by all users of that constant.
         */
        private final AdsBinderFactory mBinderFactory;

        Type(AdsBinderFactory binderFactory) {
            mBinderFactory = binderFactory;
        }

        public AdsBinderFactory getBinderFactory() {
            return mBinderFactory;
        }

        /**
         * Each constant overrides this, so adding a constant requires an implementation.
         */
        public abstract ImageDownloader getAvatarDownloader();
    }


}

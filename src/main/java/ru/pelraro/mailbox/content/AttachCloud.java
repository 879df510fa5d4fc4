/*
 * Stores one cloud-hosted attachment of a mail message as an ORMLite row and an Android parcel,
 * holding its name, content type, size, static download-link part and download/request counters.
 * The static link is the attachment's identity and the tail of every URI it builds: buildUri joins
 * it to the dispatcher URL, and getReferer joins it to a configured referer host. Parcelling can
 * carry the parent message content along, and reading it back re-links this attachment into the
 * parent's cloud attachment list.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.UnsupportedEncodingException;

import ru.pelraro.mailbox.content.cache.Copyable;

import tormail.mail.ru.R;

import unnamed.AvatarUrlConfig;
import unnamed.ConnectionMonitor;

@DatabaseTable(tableName = AttachCloud.TABLE_NAME)
public class AttachCloud implements Parcelable, BaseColumns, AttachInformation, AttachStatus, RawId<Integer>, Copyable<AttachCloud> {

    public static final String TABLE_NAME = "mails_cloud_attachments";
    public static final String COL_NAME_MESSAGE_CONTENT = "messageContent";
    public static final String COL_NAME_CONTENT_TYPE = "content_type";
    public static final String COL_NAME_FILE_NAME = "file_name";
    public static final String COL_NAME_EXACT_SIZE = "size";
    public static final String COL_NAME_DOWNLOAD_LINK = "download_link";
    /**
     * Declared because the class is Serializable through AttachInformation.
     */
    private static final long serialVersionUID = 1519536435733540367L;
    public static final Creator<AttachCloud> CREATOR = new Creator<AttachCloud>() {
        @Override
        public AttachCloud createFromParcel(Parcel source) {
            return new AttachCloud(source);
        }

        @Override
        public AttachCloud[] newArray(int size) {
            return new AttachCloud[size];
        }
    };

    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    private Integer mId;

    @DatabaseField(columnName = COL_NAME_FILE_NAME)
    private String mName;

    @DatabaseField(columnName = COL_NAME_CONTENT_TYPE)
    private String mContentType;

    @DatabaseField(columnName = COL_NAME_EXACT_SIZE)
    private Long mSize;

    @DatabaseField(columnName = COL_NAME_DOWNLOAD_LINK)
    private String mStaticPartDownloadLink;

    @DatabaseField(columnName = "times_downloaded")
    private int mTimesDownloaded;

    @DatabaseField(columnName = "times_requested")
    private int mTimesRequested;

    @DatabaseField(foreign = true, columnName = COL_NAME_MESSAGE_CONTENT)
    private MailMessageContent mMessageContent;

    /**
     * Not a database column and skipped by Java serialization, so it must be set through
     * setDispatcherUrl before buildUri is called on a loaded or deserialized instance.
     */
    private transient String mDispatcherUrl;

    /**
     * Controls whether writeToParcel appends the parent content; it defaults to true, and copy()
     * leaves it at that default.
     */
    private boolean mParcelParent = true;

    public AttachCloud() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both methods must change
     * together.
     */
    AttachCloud(Parcel source) {
        mId = (Integer) source.readValue(Integer.class.getClassLoader());
        mName = source.readString();
        mContentType = source.readString();
        mSize = (Long) source.readValue(Long.class.getClassLoader());
        mStaticPartDownloadLink = source.readString();
        // The flag is written before the parent, so the reader knows whether a parent parcelable
        // follows.
        mParcelParent = source.readByte() != 0;
        mTimesDownloaded = source.readInt();
        mTimesRequested = source.readInt();
        if (mParcelParent) {
            mMessageContent = source.readParcelable(MailMessageContent.class.getClassLoader());
            if (mMessageContent != null) {
                // Restores the back-reference by adding this instance to the rebuilt parent's
                // cloud attachment list.
                mMessageContent.getAttachmentsCloud().add(this);
            }
        }
    }

    public AttachCloud(String name, String contentType, long size, String staticPartDownloadLink, MailMessageContent content) {
        mName = name;
        mContentType = contentType;
        mSize = size;
        mStaticPartDownloadLink = staticPartDownloadLink;
        mMessageContent = content;
    }

    /**
     * Identity is the static download link only: two attachments with the same link are equal
     * whatever their ids, and two null links are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AttachCloud)) return false;

        AttachCloud that = (AttachCloud) o;

        return !(getUri() != null ? !getUri().equals(that.getUri()) : that.getUri() != null);

    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing the same link, with 0 for a null link.
        return getUri() != null ? getUri().hashCode() : 0;
    }

    @Override
    public Integer getGeneratedId() {
        return mId;
    }

    @Override
    public void setGeneratedId(Integer id) {
        mId = id;
    }

    public void setMessageContent(MailMessageContent content) {
        mMessageContent = content;
    }

    public void setDownloadLink(String link) {
        mStaticPartDownloadLink = link;
    }

    public void setDispatcherUrl(String url) {
        mDispatcherUrl = url;
    }

    /**
     * Starts from the host configured under "cloud_referer", with string-resource defaults. It
     * adds the "public" segment and the device_year and connection_class query parameters, then
     * the encoded link. Uri.Builder keeps path and query apart, so for a link "a/b" the path
     * becomes "/public/a/b" with both parameters still in the query.
     */
    public String getReferer(Context context) {
        AvatarUrlConfig hostProvider = getHostProvider(context);
        Uri.Builder builder = hostProvider.getUrlBuilder();
        builder.appendPath("public");
        builder.appendQueryParameter("device_year", String.valueOf(ConnectionMonitor.getDeviceYear()));
        builder.appendQueryParameter("connection_class", ConnectionClassManagerWrapper.getCurrentBandwidthQuality().name());
        return builder.appendEncodedPath(getStaticPartDownloadLink()).toString();
    }

    @NonNull
    private static AvatarUrlConfig getHostProvider(Context context) {
        return new AvatarUrlConfig(context, "cloud_referer", R.string.cloud_referer_default_scheme,
                R.string.cloud_referer_default_host);
    }

    public String getMailId() {
        // Needs the parent content set, and trimForSerialization clears it.
        return mMessageContent.getId();
    }

    @Override
    public String getFullName() {
        return mName;
    }

    @Override
    public long getFileSizeInBytes() {
        // Unboxes mSize, so the size must have been set before this is called.
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public boolean hasThumbnail() {
        return false;
    }

    @Override
    public String getUri() {
        return mStaticPartDownloadLink;
    }

    @Override
    public void trimForSerialization() {
        // Drops the parent reference so serializing this attachment does not carry the whole
        // message content with it.
        mMessageContent = null;
    }

    /**
     * The given builder is ignored. Scheme, authority and path come from the dispatcher URL, and
     * its query and fragment are dropped. For a dispatcher path "/get" and link "x/y", the result
     * path is "/get/x/y".
     */
    @Override
    public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
        final Uri hrefUri = Uri.parse(mDispatcherUrl);
        return new Uri.Builder().scheme(hrefUri.getScheme())
                .authority(hrefUri.getAuthority())
                .path(hrefUri.getPath())
                .appendEncodedPath(getStaticPartDownloadLink())
                .build();
    }

    public String getDownloadLink() {
        return getStaticPartDownloadLink();
    }

    public String getStaticPartDownloadLink() {
        return mStaticPartDownloadLink;
    }

    public Long getSize() {
        return mSize;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    /**
     * Boxed overload that, unlike setSize(long), lets the size be cleared to null.
     */
    public void setSize(Long size) {
        mSize = size;
    }

    /**
     * Copies every persisted column except the parent reference. The dispatcher URL and the
     * parcel-parent flag are left at their defaults.
     */
    @Override
    public AttachCloud copy() {
        AttachCloud attachCloud = new AttachCloud();
        attachCloud.mId = mId;
        attachCloud.mName = mName;
        attachCloud.mContentType = mContentType;
        attachCloud.mSize = mSize;
        attachCloud.mStaticPartDownloadLink = mStaticPartDownloadLink;
        attachCloud.mTimesDownloaded = mTimesDownloaded;
        attachCloud.mTimesRequested = mTimesRequested;
        return attachCloud;
    }

    public MailMessageContent getMessageContent() {
        return mMessageContent;
    }

    public void setParcelParent(boolean parcelParent) {
        mParcelParent = parcelParent;
    }

    public boolean isParcelParent() {
        return mParcelParent;
    }

    @Override
    public int getTimesRequested() {
        return mTimesRequested;
    }

    @Override
    public void incrementRequested() {
        // Changes only the in-memory count, which reaches the times_requested column only when the
        // row is saved.
        ++mTimesRequested;
    }

    @Override
    public String getIdColumn() {
        return _ID;
    }

    @Override
    public int getTimesDownloaded() {
        return mTimesDownloaded;
    }

    @Override
    public void incrementDownloaded() {
        ++mTimesDownloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must mirror the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mId);
        dest.writeString(mName);
        dest.writeString(mContentType);
        dest.writeValue(mSize);
        dest.writeString(mStaticPartDownloadLink);
        dest.writeByte(mParcelParent ? (byte) 1 : (byte) 0);
        dest.writeInt(mTimesDownloaded);
        dest.writeInt(mTimesRequested);
        if (mParcelParent) {
            if (mMessageContent != null) {
                // Hands this attachment to the parent before the parent is written.
                mMessageContent.setSkipAttachParcel(this);
            }
            dest.writeParcelable(mMessageContent, 0);
        }
    }
}

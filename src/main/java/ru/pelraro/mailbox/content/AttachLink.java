/*
 * Models one attachment link of a mail message. ORMLite stores it as a row of its own table, with
 * a foreign key to the message content, and Android components pass it around as a Parcelable. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them. When the
 * parent flag is set, the parent message content travels inside the same parcel, and on reading
 * the link adds itself back into that parent's attach list. Equality and hashing rest only on the
 * download link, which is also what getUri and buildUri return.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.UnsupportedEncodingException;

import ru.pelraro.mailbox.content.cache.Copyable;

@DatabaseTable(tableName = AttachLink.TABLE_NAME)
@SuppressWarnings("All")
public class AttachLink implements Parcelable, BaseColumns, AttachInformation, AttachStatus, RawId<Integer>, Copyable<AttachLink> {

    private static final long serialVersionUID = 5546992866852360768L;

    public static final String TABLE_NAME = "mais_attachlinks";
    public static final String COL_NAME_MESSAGE_ID = "messageContent_id";
    public static final String COL_FILE_ID = "file_id";

    public static final String COL_NAME = "name";
    public static final String COL_CONTENT_TYPE = "content_type";
    public static final String COL_STATIC_FILE = "static_file";
    public static final String COL_SIZE = "size";
    public static final String COL_DUEDATE = "duedate";
    public static final String COL_DOWNLOAD_LINK = "download_link";

    /**
     * Rebuilds links through the package-private Parcel constructor, so the read order there
     * defines what a parcel must contain.
     */
    public static final Parcelable.Creator<AttachLink> CREATOR = new Parcelable.Creator<AttachLink>() {
        @Override
        public AttachLink createFromParcel(Parcel source) {
            return new AttachLink(source);
        }

        @Override
        public AttachLink[] newArray(int size) {
            return new AttachLink[size];
        }
    };

    /**
     * Chooses whether the parent message content is written into the parcel. It defaults to true,
     * and the flag itself is parceled, so the reader knows whether a parent entry follows.
     */
    private boolean mParcelParent = true;

    @DatabaseField(columnName = _ID, generatedId = true)
    private Integer mId;

    @DatabaseField(columnName = COL_FILE_ID)
    private Long mFileId;

    @DatabaseField(columnName = COL_NAME)
    private String mName;

    @DatabaseField(columnName = COL_CONTENT_TYPE)
    private String mContentType;

    @DatabaseField(columnName = COL_STATIC_FILE)
    private String mStaticFile;

    @DatabaseField(columnName = COL_SIZE)
    private Long mSize;
    @DatabaseField(columnName = COL_DUEDATE)
    private String mDueDate;

    @DatabaseField(columnName = COL_DOWNLOAD_LINK)
    private String mDownloadLink;

    @DatabaseField(columnName = COL_NAME_TIMES_REQUESTED)
    private int mTimesRequested;

    @DatabaseField(columnName = COL_NAME_TIMES_DOWNLOADED)
    private int mTimesDownloaded;

    /**
     * Foreign column: only the parent's key is stored in this table, and without auto refresh
     * ORMLite fills a loaded link's message content with just its id.
     */
    @DatabaseField(columnName = COL_NAME_MESSAGE_ID, foreign = true)
    private MailMessageContent mMessageContent;

    public AttachLink() {

    }

    /**
     * Leaves content type, due date and message content null and both counters at zero; the id
     * stays null until ORMLite generates it on create.
     */
    public AttachLink(Long fileId, String name, Long size, String staticFile, String downloadLink) {
        mFileId = fileId;
        mName = name;
        mSize = size;
        mStaticFile = staticFile;
        mDownloadLink = downloadLink;
    }

    AttachLink(Parcel source) {
        // readValue is used for the boxed fields so that nulls written by writeValue come back as
        // null rather than as a default number.
        mId = (Integer) source.readValue(Integer.class.getClassLoader());
        mFileId = (Long) source.readValue(Long.class.getClassLoader());
        mName = source.readString();
        mContentType = source.readString();
        mStaticFile = source.readString();
        mSize = (Long) source.readValue(Long.class.getClassLoader());
        mDueDate = source.readString();
        mDownloadLink = source.readString();
        // The flag is read after the strings and before the counters and the optional parent,
        // matching writeToParcel; any nonzero byte means a parent entry follows.
        mParcelParent = source.readByte() != 0;
        mTimesRequested = source.readInt();
        mTimesDownloaded = source.readInt();
        if (mParcelParent) {
            mMessageContent = source.readParcelable(MailMessageContent.class.getClassLoader());
            if (mMessageContent != null) {
                // Adds this instance to the rebuilt parent's attach list so parent and link point
                // at each other again; a parent written as null is skipped.
                mMessageContent.getAttachLinksList().add(this);
            }
        }
    }

    @Override
    public Integer getGeneratedId() {
        return mId;
    }

    @Override
    public void setGeneratedId(Integer id) {
        mId = id;
    }

    public void setContentType(String contentType) {
        this.mContentType = contentType;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setSize(Long size) {
        this.mSize = size;
    }

    public String getThumbnailUrl() {
        return mStaticFile;
    }

    /**
     * A thumbnail is reported whenever a static file URL is present; getThumbnailUrl returns that
     * same value.
     */
    public boolean needShowThumbnail() {
        return mStaticFile != null;
    }

    /**
     * Copies only file id, size, static file and download link from the other link, keeping this
     * link's name, content type, counters and parent. The long parameters of setPreview unbox, so
     * a null file id or size on attachLink throws NullPointerException.
     */
    public void updateAttachLink(AttachLink attachLink) {
        setPreview(attachLink.getFileId(), attachLink.getSize(), attachLink.getStaticFile(), attachLink.getDownloadLink());
    }

    private void setPreview(long fileId, long size, String staticFile, String downloadLink) {
        mFileId = fileId;
        mSize = size;
        mStaticFile = staticFile;
        mDownloadLink = downloadLink;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AttachLink))
            return false;

        AttachLink that = (AttachLink) o;

        // Two links are equal when their download links match, or are both null, whatever their
        // ids or names; hashCode follows the same rule so hashed collections agree with equals.
        if (getUri() != null ? !getUri().equals(that.getUri()) : that.getUri() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return getUri() != null ? getUri().hashCode() : 0;
    }

    public void setMessageContent(MailMessageContent messageContent) {
        mMessageContent = messageContent;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AttachLink{");
        sb.append("mFileId=").append(mFileId);
        sb.append(", mName='").append(mName).append('\'');
        sb.append(", mContentType='").append(mContentType).append('\'');
        sb.append(", mStaticFile='").append(mStaticFile).append('\'');
        sb.append(", mSize=").append(mSize);
        sb.append(", mDueDate='").append(mDueDate).append('\'');
        sb.append(", mDownloadLink='").append(mDownloadLink).append('\'');
        sb.append(", mId=").append(mId);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Reads through the parent, so it throws NullPointerException when no message content is set,
     * for example after trimForSerialization.
     */
    public String getMailId() {
        return mMessageContent.getId();
    }

    @Override
    public String getFullName() {
        return mName;
    }

    /**
     * Unboxes mSize, so a link with a null size throws NullPointerException here.
     */
    @Override
    public long getFileSizeInBytes() {
        return mSize;
    }

    public String getDueDate() {
        return mDueDate;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public boolean hasThumbnail() {
        return needShowThumbnail();
    }

    @Override
    public String getUri() {
        return mDownloadLink;
    }

    /**
     * Drops the parent reference; getMailId then fails until setMessageContent is called again.
     */
    @Override
    public void trimForSerialization() {
        mMessageContent = null;
    }

    /**
     * Ignores the given builder and parses the stored download link as it is.
     */
    @Override
    public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
        return Uri.parse(mDownloadLink);
    }

    public Long getFileId() {
        return mFileId;
    }

    public Long getSize() {
        return mSize;
    }

    public String getStaticFile() {
        return mStaticFile;
    }

    public void setDownloadLink(String downloadLink) {
        mDownloadLink = downloadLink;
    }

    public String getDownloadLink() {
        return mDownloadLink;
    }

    @SuppressWarnings("unused")
    public void setFileId(Long fileId) {
        mFileId = fileId;
    }

    @SuppressWarnings("unused")
    public void setStaticFile(String staticFile) {
        mStaticFile = staticFile;
    }

    @SuppressWarnings("unused")
    public void setDueDate(String dueDate) {
        mDueDate = dueDate;
    }

    @Override
    public int getTimesRequested() {
        return mTimesRequested;
    }

    @Override
    public void incrementRequested() {
        // Counts one more request in a mapped column, so the value persists with the row when it
        // is saved.
        mTimesRequested = mTimesRequested + 1;
    }

    @Override
    public String getIdColumn() {
        // Names the key column, the same _ID constant that mId is mapped to.
        return BaseColumns._ID;
    }

    @Override
    public int getTimesDownloaded() {
        return mTimesDownloaded;
    }

    @Override
    public void incrementDownloaded() {
        mTimesDownloaded = mTimesDownloaded + 1;
    }

    /**
     * Copies the id, descriptive fields and both counters into a new instance. The parent message
     * content is not carried over, and the parent flag stays at its default of true.
     */
    @Override
    public AttachLink copy() {
        AttachLink copy = new AttachLink();
        copy.mId = mId;
        copy.mName = mName;
        copy.mSize = mSize;
        copy.mContentType = mContentType;
        copy.mStaticFile = mStaticFile;
        copy.mFileId = mFileId;
        copy.mDownloadLink = mDownloadLink;
        copy.mTimesDownloaded = mTimesDownloaded;
        copy.mTimesRequested = mTimesRequested;
        return copy;
    }

    public void setParcelParent(boolean parcelParent) {
        this.mParcelParent = parcelParent;
    }

    public boolean isParcelParent() {
        return mParcelParent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the parcel format; any change must be mirrored in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mId);
        dest.writeValue(mFileId);
        dest.writeString(mName);
        dest.writeString(mContentType);
        dest.writeString(mStaticFile);
        dest.writeValue(mSize);
        dest.writeString(mDueDate);
        dest.writeString(mDownloadLink);
        dest.writeByte(mParcelParent ? (byte) 1 : (byte) 0);
        dest.writeInt(mTimesRequested);
        dest.writeInt(mTimesDownloaded);
        if (mParcelParent) {
            if (mMessageContent != null) {
                // Hands this link to the parent through setSkipAttachParcel just before the parent
                // is written into the same parcel.
                mMessageContent.setSkipAttachParcel(this);
            }
            // writeParcelable accepts null, so a link without a parent still writes an entry that
            // the reader returns as null.
            dest.writeParcelable(mMessageContent, 0);
        }
    }

    public MailMessageContent getMessageContent() {
        return mMessageContent;
    }
}

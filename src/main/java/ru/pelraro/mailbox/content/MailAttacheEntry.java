/*
 * Holds the common state of a mail attachment: original size, URI, display name, file path, part
 * and file ids, a local id, and the scale factor and scaled size used for downscaled images.
 * Subclasses supply where the bytes come from, whether the entry is local, its content id and its
 * type string. SourceType rebuilds the matching subclass from persisted AttachPersistInfo.
 * Identity rests on the URI alone, since equals and hashCode both use it. The parcel form carries
 * only size, URI, name and path, while the AttachPersistInfo constructor restores the ids and
 * scale fields as well.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public abstract class MailAttacheEntry implements Parcelable, Serializable, AttachInformation {

    /**
     * getType returns TYPE_FORWARD for the virtual entry and TYPE_ATTACH for the local and remote
     * entries.
     */
    public static final String TYPE_ATTACH = "attach";
    public static final String TYPE_FORWARD = "forward";

    private static final long serialVersionUID = 7882702261890390597L;
    private final long mSize;
    private final String mUri;
    private final String mDisplayName;
    private final String mFilePath;

    private String mPartId;
    private String mFileId;
    private String mId;
    private long mScaledSize;
    /**
     * Defaults to 1, which the wrapper passes on as the BitmapFactory inSampleSize, so it means no
     * downscaling; mScaledSize defaults to 0.
     */
    private int mScaleFactor = 1;

    public MailAttacheEntry(long size, String name, String uri) {
        mSize = size;
        mDisplayName = name;
        mUri = uri;
        // Entries built without a path get an empty string rather than null, so writeToParcel
        // still marks the path as present.
        mFilePath = "";
    }

    public MailAttacheEntry(long size, String name, String filePath, String uri) {
        mSize = size;
        mDisplayName = name;
        mFilePath = filePath;
        mUri = uri;
    }

    public MailAttacheEntry(Parcel src) {
        mSize = src.readLong();
        // Each nullable string is preceded by a presence byte, and a 1 means the string follows,
        // as written by writeToParcel. The ids and scale fields are not in the parcel, so an
        // unparcelled entry has scale factor 1 and null ids.
        mUri = (src.readByte() == 1) ? src.readString() : null;
        mDisplayName = (src.readByte() == 1) ? src.readString() : null;
        mFilePath = (src.readByte() == 1) ? src.readString() : null;
    }

    /**
     * Restores the part id, file id and scale fields as well; mId is not taken from the persisted
     * info and stays null.
     */
    public MailAttacheEntry(AttachPersistInfo attachInfo) {
        mSize = attachInfo.getSize();
        mUri = attachInfo.getUri();
        mDisplayName = attachInfo.getFullName();
        mFilePath = attachInfo.getFilePath();
        mPartId = attachInfo.getPartId();
        mFileId = attachInfo.getFileId();
        mScaledSize = attachInfo.getScaledSize();
        mScaleFactor = attachInfo.getScaleFactor();
    }

    public MailAttacheEntry(long size, String name, String filePath, String uri, long scaledSize, int scaleFactor) {
        this(size, name, filePath, uri);
        mScaledSize = scaledSize;
        mScaleFactor = scaleFactor;
    }

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String fileId) {
        mFileId = fileId;
    }

    public String getPartId() {
        return mPartId;
    }

    public void setPartId(String partId) {
        mPartId = partId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public long getSize() {
        return mSize;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getScaleFactor() {
        return mScaleFactor;
    }

    public long getScaledSize() {
        return mScaledSize;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof MailAttacheEntry)) {
                result = false;
            } else {
                // Equal when both URIs are null or both are equal strings. Size, name and subclass
                // are ignored, so a local entry and a remote entry with the same URI compare
                // equal.
                result = (mUri != null ? mUri.equals(((MailAttacheEntry) o).mUri) : ((MailAttacheEntry) o).mUri == null);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the URI, or gives 0 when it is null, which matches the URI-only equality.
        return getUri() != null ? getUri().hashCode() : 0;
    }

    @Override
    public long getFileSizeInBytes() {
        return mSize;
    }

    @Override
    public String getContentType() {
        String type = null;
        // The extension is the text after the last dot. report.pdf gives pdf. A name without a
        // dot, or .profile with its dot at index 0, gives no extension, and a trailing dot gives
        // an empty one. The result is null in those cases and also when MimeTypeMap knows no type.
        int index = mDisplayName.lastIndexOf('.');
        String extension = index > 0 ? mDisplayName.substring(index + 1) : null;
        if (!TextUtils.isEmpty(extension)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    public Uri buildUri(Uri.Builder uriBuilder) throws UnsupportedEncodingException {
        // Ignores the builder and parses the stored URI string.
        return Uri.parse(mUri);
    }

    @Override
    public String getFullName() {
        return mDisplayName;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    public abstract boolean isLocal();

    public abstract String getCid();

    public abstract InputStream getInputStreamBlocking(Context context) throws IOException;

    @Override
    public void trimForSerialization() {
    }

    public abstract String getType();

    @Override
    public String toString() {
        return "MailAttacheEntry{" +
                "mSize=" + mSize +
                ", mUri='" + mUri + '\'' +
                ", mDisplayName='" + mDisplayName + '\'' +
                ", mFilePath='" + mFilePath + '\'' +
                ", mPartId='" + mPartId + '\'' +
                ", mFileId='" + mFileId + '\'' +
                ", mId='" + mId + '\'' +
                '}';
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public abstract SourceType getSourceType();

    /**
     * Maps each persisted source kind to its concrete class. Each subclass's getSourceType returns
     * the constant whose createEntry rebuilds that subclass from AttachPersistInfo.
     */
    public enum SourceType {
        CLOUD {
            @Override
            public MailAttacheEntry createEntry(AttachPersistInfo attachInfo) {
                return new MailAttachEntryCloud(attachInfo);
            }
        }, LOCAL {
            @Override
            public MailAttacheEntry createEntry(AttachPersistInfo attachInfo) {
                return new MailAttacheEntryLocalFile(attachInfo);
            }
        }, REMOTE {
            @Override
            public MailAttacheEntry createEntry(AttachPersistInfo attachInfo) {
                return new MailAttacheEntryRemote(attachInfo);
            }
        }, VIRTUAL {
            @Override
            public MailAttacheEntry createEntry(AttachPersistInfo attachInfo) {
                return new MailAttacheEntryVirtual(attachInfo);
            }
        };

        public abstract MailAttacheEntry createEntry(AttachPersistInfo attachInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: the size as a long, then for URI, name and path a byte 1 or 0, with the string
        // only when it is non-null. Subclasses append their own fields after this, so the order
        // must match the Parcel constructor.
        dest.writeLong(mSize);
        dest.writeByte((byte) (mUri != null ? 1 : 0));
        if (mUri != null) {
            dest.writeString(mUri);
        }
        dest.writeByte((byte) (mDisplayName != null ? 1 : 0));
        if (mDisplayName != null) {
            dest.writeString(mDisplayName);
        }
        dest.writeByte((byte) (mFilePath != null ? 1 : 0));
        if (mFilePath != null) {
            dest.writeString(mFilePath);
        }
    }
}

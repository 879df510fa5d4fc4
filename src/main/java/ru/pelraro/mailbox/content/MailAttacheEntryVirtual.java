/*
 * Represents an attachment taken from an existing Attach rather than from local bytes, keeping
 * that Attach together with a show-thumbnail flag and a content id. It has no stream of its own
 * and reports TYPE_FORWARD. Equality and hashing extend the base URI comparison with the thumbnail
 * flag. The parcel form appends the flag, the Attach and the content id after the base fields.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.os.Parcel;

import java.io.InputStream;

public class MailAttacheEntryVirtual extends MailAttacheEntry {
    private static final long serialVersionUID = 5327066874041654804L;
    private final Attach mAttach;
    private final boolean mShowThumbnail;

    private String mCid;

    /**
     * A persisted entry has no Attach and never shows a thumbnail; only the content id is
     * restored.
     */
    public MailAttacheEntryVirtual(AttachPersistInfo attachInfo) {
        super(attachInfo);
        mAttach = null;
        mShowThumbnail = false;
        mCid = attachInfo.getCid();
    }

    public MailAttacheEntryVirtual(Attach attach) {
        super(attach.getFileSizeInBytes(), attach.getFullName(), attach.getUri());
        // The part id also serves as the entry id, so getId and getPartId return the same value.
        setId(attach.getPartId());
        setPartId(attach.getPartId());
        setFileId(attach.getFileId());
        mAttach = attach;
        mShowThumbnail = attach.needShowThumbnail();
        // The content id is kept only for inline parts; other dispositions get null.
        mCid = mAttach.getDisposition() == Attach.Disposition.INLINE ? mAttach.getCid() : null;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean hasThumbnail() {
        return needShowThumbnail();
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) {
        // Always null, so no bytes can be read through this entry.
        return null;
    }

    @Override
    public String getType() {
        return TYPE_FORWARD;
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.VIRTUAL;
    }

    public Attach getAttach() {
        return mAttach;
    }

    @Override
    public String getCid() {
        return mCid;
    }

    public boolean needShowThumbnail() {
        return mShowThumbnail;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mShowThumbnail ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            // Requires the other object to be a virtual entry, then the base URI check, then the
            // same thumbnail flag. A local entry or a wrapper with the same URI is therefore not
            // equal to this one.
            result = o instanceof MailAttacheEntryVirtual;
            if (result) {
                result = super.equals(o);
            }
            if (result) {
                final MailAttacheEntryVirtual that = (MailAttacheEntryVirtual) o;
                result = mShowThumbnail == that.mShowThumbnail;
            }
        }
        return result;
    }

    private MailAttacheEntryVirtual(Parcel in) {
        super(in);
        // Reads in writeToParcel order: base fields, the thumbnail byte, the Attach, then a
        // presence byte and the content id.
        mShowThumbnail = in.readByte() == 1;
        // The attach class loader lets readParcelable find the app's attach class.
        final ClassLoader classLoader = Attach.class.getClassLoader();
        mAttach = in.readParcelable(classLoader);
        mCid = (in.readByte() == 1)?in.readString():null;
    }

    public static final Creator<MailAttacheEntryVirtual> CREATOR = new Creator<MailAttacheEntryVirtual>() {
        @Override
        public MailAttacheEntryVirtual createFromParcel(Parcel in) {
            return new MailAttacheEntryVirtual(in);
        }

        @Override
        public MailAttacheEntryVirtual[] newArray(int size) {
            return new MailAttacheEntryVirtual[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (mShowThumbnail ? 1 : 0));
        dest.writeParcelable(mAttach, flags);
        dest.writeByte((byte) (mCid != null?1:0));
        if(mCid != null) {
            dest.writeString(mCid);
        }
    }
}

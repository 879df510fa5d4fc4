/*
 * Represents an attachment stored as a file on the device, addressed by a file URI and optionally
 * carrying a content id. The stream is opened straight from the file system. A thumbnail is
 * offered for image or video names. The content id is appended to the base parcel data behind an
 * int flag.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import unnamed.FileNames;
import unnamed.MediaTypeResolver;

public class MailAttacheEntryLocalFile extends MailAttacheEntry {
    private static final long serialVersionUID = 1041914181381369740L;
    private final String mCid;

    public MailAttacheEntryLocalFile(AttachPersistInfo attachInfo) {
        super(attachInfo);
        mCid = attachInfo.getCid();
    }

    public MailAttacheEntryLocalFile(long size, String fullName, String filePath, String fileUri, String cid) {
        super(size, fullName, filePath, fileUri);
        mCid = cid;
    }

    public MailAttacheEntryLocalFile(long size, String fullName, Uri fileUri) {
        super(size, fullName, fileUri.toString());
        mCid = null;
    }

    public static final Creator<MailAttacheEntryLocalFile> CREATOR = new Creator<MailAttacheEntryLocalFile>() {
        @Override
        public MailAttacheEntryLocalFile createFromParcel(Parcel source) {
            return new MailAttacheEntryLocalFile(source);
        }

        @Override
        public MailAttacheEntryLocalFile[] newArray(int size) {
            return new MailAttacheEntryLocalFile[size];
        }
    };

    protected MailAttacheEntryLocalFile(Parcel src) {
        super(src);
        // An int above 0 means the content id string follows, matching the 1 or 0 written by
        // writeToParcel.
        mCid = (src.readInt() > 0) ? src.readString() : null;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean hasThumbnail() {
        final String extension = FileNames.getExtension(getFullName()).toLowerCase();
        // The extension taken from the display name is lowercased first, so PHOTO.JPG and
        // photo.jpg are treated alike.
        return MediaTypeResolver.isImageMime(extension) ||  MediaTypeResolver.isVideoMime(extension);
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) {
        return getInputStreamBlocking(getUri().toString());
    }

    protected InputStream getInputStreamBlocking(String uri) {
        InputStream result = null;
        try {
            File file = new File(new URI(uri));
            result = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getType() {
        return TYPE_ATTACH;
    }

    @Override
    public String getCid() {
        return mCid;
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.LOCAL;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (mCid == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(mCid);
        }
    }
}

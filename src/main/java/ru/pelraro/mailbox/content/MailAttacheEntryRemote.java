/*
 * Represents an attachment reached through a URI, with no file path and no content id. Bytes are
 * read through the ContentResolver, and a thumbnail is offered only for image names. The parcel
 * form is exactly the base fields.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.InputStream;

import unnamed.FileNames;
import unnamed.MediaTypeResolver;

public class MailAttacheEntryRemote extends MailAttacheEntry {
    private static final long serialVersionUID = -4843507587919719715L;

    public static final Creator<MailAttacheEntryRemote> CREATOR = new Creator<MailAttacheEntryRemote>() {
        @Override
        public MailAttacheEntryRemote createFromParcel(Parcel source) {
            return new MailAttacheEntryRemote(source);
        }

        @Override
        public MailAttacheEntryRemote[] newArray(int size) {
            return new MailAttacheEntryRemote[size];
        }
    };

    private MailAttacheEntryRemote(Parcel src) {
        super(src);
    }

    public MailAttacheEntryRemote(AttachPersistInfo attachInfo) {
        super(attachInfo);
    }

    public MailAttacheEntryRemote(long size, String name, String uri) {
        super(size, name, uri);
    }

    @Override
    public boolean isLocal() {
        return false;
    }


    @Override
    public String getCid() {
        return null;
    }

    @Override
    public boolean hasThumbnail() {
        final String extension = FileNames.getExtension(getFullName()).toLowerCase();
        return MediaTypeResolver.isImageMime(extension);
    }

    @Override
    public String getType() {
        return TYPE_ATTACH;
    }

    @Override
    public int hashCode() {
        // Gives the same URI hash as the base, which keeps it consistent with the inherited URI
        // equality.
        return getUri() != null ? getUri().hashCode() : 0;
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) {
        InputStream result = null;
        Uri fileURI = Uri.parse(getUri());
        try {
            // Opens the URI through the content resolver, so both content and file schemes can be
            // read. If the target cannot be opened, the trace is printed and null is returned.
            result = context.getContentResolver().openInputStream(fileURI);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.REMOTE;
    }
}

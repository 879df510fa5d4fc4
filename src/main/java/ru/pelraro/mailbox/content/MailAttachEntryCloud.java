/*
 * An attachment entry that reads its bytes through the ContentResolver from a content URI and
 * reports the CLOUD source type. Construction and parceling are left to MailAttacheEntryLocalFile.
 * CREATOR lets Android rebuild an instance from a Parcel through the private constructor.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.FileNotFoundException;
import java.io.InputStream;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailAttachEntryCloud")
public class MailAttachEntryCloud extends MailAttacheEntryLocalFile {

    private static final long serialVersionUID = 3025112051015168392L;

    public MailAttachEntryCloud(final AttachPersistInfo persistInfo) {
        super(persistInfo);
    }

    public MailAttachEntryCloud(final long size, final String name, final Uri link) {
        super(size, name, link);
    }

    private MailAttachEntryCloud(final Parcel in) {
        super(in);
    }

    @Override
    public InputStream getInputStreamBlocking(final Context context) {
        final ContentResolver resolver = context.getContentResolver();
        try {
            // The stored URI string is parsed on each call. If the resolver throws
            // FileNotFoundException, the method returns null, so callers must handle a null
            // stream.
            return resolver.openInputStream(Uri.parse(getUri()));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public MailAttacheEntry.SourceType getSourceType() {
        return MailAttacheEntry.SourceType.CLOUD;
    }

    /**
     * Android looks up a static field named exactly CREATOR to unparcel this type.
     */
    public static final Parcelable.Creator<MailAttachEntryCloud> CREATOR = new Parcelable.Creator<MailAttachEntryCloud>() {
        @Override
        public MailAttachEntryCloud createFromParcel(final Parcel in) {
            return new MailAttachEntryCloud(in);
        }

        @Override
        public MailAttachEntryCloud[] newArray(final int size) {
            return new MailAttachEntryCloud[size];
        }
    };
}

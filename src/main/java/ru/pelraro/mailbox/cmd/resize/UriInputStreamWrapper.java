/*
 * Serves a picture given as a URI string through the ContentResolver. Only URIs without a scheme
 * or with the file scheme expose a path for EXIF reads; the byte size is kept as given and only
 * returned.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A picture given by a URI (content or file) and its size in bytes as the picker reported it.
 */
public class UriInputStreamWrapper extends InputStreamWrapper {

    private static final long serialVersionUID = 7337560150811470436L;

    /**
     * Kept as a string and parsed with Uri.parse on each use.
     */
    private final String mUri;
    private final long mSize;

    public UriInputStreamWrapper(String uri, long size) {
        mUri = uri;
        mSize = size;
    }

    @Override
    public InputStream openInputStream(Context context) throws FileNotFoundException {
        // ContentResolver.openInputStream can return null; that case is turned into
        // FileNotFoundException, so callers see a single failure type.
        InputStream stream = context.getContentResolver().openInputStream(Uri.parse(mUri));
        if (stream == null) {
            throw new FileNotFoundException(mUri);
        }
        return stream;
    }

    @Override
    public String getFilePath() {
        Uri uri = Uri.parse(mUri);
        // A scheme-less string such as "/sdcard/a.jpg" counts as a path, while content URIs give
        // null, so their orientation is never copied.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    public long getSize() {
        return mSize;
    }
}

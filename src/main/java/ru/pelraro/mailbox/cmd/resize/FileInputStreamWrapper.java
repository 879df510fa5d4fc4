/*
 * Serves a picture that sits in a plain file: every openInputStream call opens a new
 * FileInputStream on the stored path, and getFilePath returns the same path for EXIF reads.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileInputStreamWrapper extends InputStreamWrapper {

    private static final long serialVersionUID = -1851300712365087715L;

    private final String mPath;

    public FileInputStreamWrapper(String path) {
        mPath = path;
    }

    @Override
    public InputStream openInputStream(Context context) throws FileNotFoundException {
        // Throws FileNotFoundException when the path is missing or can't be opened; the caller
        // owns the new stream and closes it.
        return new FileInputStream(mPath);
    }

    @Override
    public String getFilePath() {
        return mPath;
    }
}

/*
 * Describes a picture source by data alone, so it can be serialized and reopened later; every
 * openInputStream call must give a fresh stream.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A picture source that can be passed in an intent and opened again where it is read.
 */
public abstract class InputStreamWrapper implements Serializable {

    private static final long serialVersionUID = 2481542360318771942L;

    /**
     * ImageResizeUtils opens each source twice, once for the bounds and once for the pixels, and
     * closes each stream itself.
     */
    public abstract InputStream openInputStream(Context context) throws FileNotFoundException;

    /**
     * The file path, for reading the EXIF data; null when the source is not a plain file.
     */
    public abstract String getFilePath();
}

/*
 * Identifies a selected media file by id and path; equality and hashing use only the id, so two
 * entries with the same id but different paths count as one in sets and selection lookups.
 */
package ru.pelraro.filemanager;

import java.io.Serializable;

import unnamed.MediaItem;

public class SelectedFileInfo implements Serializable {

    private final long mId;
    private final String mFilePath;
    private static final long serialVersionUID = 2294934389550709265L;

    public SelectedFileInfo(long id, String filePath) {
        mId = id;
        mFilePath = filePath;
    }

    public static SelectedFileInfo fromThumbnail(MediaItem thumbnail) {
        // The path comes from the item's Uri.
        return new SelectedFileInfo(thumbnail.getId(), thumbnail.getUri().getPath());
    }

    public long getId() {
        return mId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectedFileInfo that = (SelectedFileInfo) o;

        return mId == that.mId;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits, as Long.hashCode does.
        return (int) (mId ^ (mId >>> 32));
    }
}

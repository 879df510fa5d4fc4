/*
 * Keeps a running count and byte total of the selected picker items, raised by itemSelected and
 * lowered by itemDeselected; reset zeroes both.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import java.io.File;
import java.io.Serializable;

import unnamed.SelectionStats;

public class SelectionInfo implements SelectionStats, Serializable {

    private long mTotalSize;
    private int mTotalItems;

    @Override
    public long getTotalSize() {
        return mTotalSize;
    }

    @Override
    public int getTotalItems() {
        return mTotalItems;
    }

    public void itemSelected(ThumbnailViewModel itemViewModel) {
        mTotalItems++;
        mTotalSize += getFileSize(itemViewModel);
    }

    public void itemDeselected(ThumbnailViewModel itemViewModel) {
        mTotalItems--;
        mTotalSize -= getFileSize(itemViewModel);
    }

    /**
     * The size is read from the file at the URI's path at call time, and File.length gives 0 for a
     * missing file, so a file changed between select and deselect leaves the total off.
     */
    private long getFileSize(ThumbnailViewModel itemViewModel) {
        return new File(itemViewModel.getUri().getPath()).length();
    }

    public void reset() {
        mTotalSize = 0;
        mTotalItems = 0;
    }
}

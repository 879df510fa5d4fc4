/*
 * Each setIsDisplayed or setIsCached call moves a counter up or down under the drawable's lock.
 * checkState then recycles the bitmap only when both counters are at or below zero, the drawable
 * has been shown at least once, and the bitmap is still alive.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap drawable that counts the views showing it and the caches holding it, and recycles its
 * bitmap when both counts fall to zero.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable implements Recyclable {

    private int mDisplayRefCount = 0;
    private int mCacheRefCount = 0;
    /**
     * Keeps a bitmap that was cached but never shown from being recycled; without it, the first
     * cache release of an unseen image would recycle it.
     */
    private boolean mHasBeenDisplayed;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void setIsDisplayed(boolean isDisplayed) {
        synchronized (this) {
            if (isDisplayed) {
                mDisplayRefCount++;
                mHasBeenDisplayed = true;
            } else {
                mDisplayRefCount--;
            }
        }
        // Runs after the synchronized block ends; checkState takes the same lock itself.
        checkState();
    }

    @Override
    public void setIsCached(boolean isCached) {
        synchronized (this) {
            if (isCached) {
                mCacheRefCount++;
            } else {
                mCacheRefCount--;
            }
        }
        checkState();
    }

    /**
     * True while the bitmap is alive and no view shows it, so a decode may draw into it.
     */
    @Override
    public synchronized boolean canBeReused() {
        return mDisplayRefCount <= 0 && hasValidBitmap();
    }

    private synchronized void checkState() {
        // Example: shown in one view and held by one cache, the counts are 1 and 1. When the view
        // drops it (0, 1), nothing happens; when the cache drops it (0, 0), the bitmap is
        // recycled.
        if (mCacheRefCount <= 0 && mDisplayRefCount <= 0 && mHasBeenDisplayed && hasValidBitmap()) {
            getBitmap().recycle();
        }
    }

    private synchronized boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}

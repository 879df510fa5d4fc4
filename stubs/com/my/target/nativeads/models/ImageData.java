/*
 * Stand-in for the myTarget SDK (nativeads.models.ImageData), written from the app's callers; it has no ad server and
 * serves no ad.
 */
package com.my.target.nativeads.models;

import android.graphics.Bitmap;

/**
 * An image of a banner: its URL and, once loaded, its bitmap.
 */
public class ImageData {
    private final String mUrl;
    private Bitmap mBitmap;

    public ImageData(String url) {
        mUrl = url;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}

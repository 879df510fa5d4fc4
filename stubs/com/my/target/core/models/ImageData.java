/*
 * Stand-in for the myTarget SDK (core.models.ImageData), written from the callers in the app's
 * com/my/target/core/ui/views/StandardNativeView.java.
 */
package com.my.target.core.models;

import android.graphics.Bitmap;

/**
 * An image of a banner: its URL and, once loaded, its bitmap (getData()).
 */
public class ImageData {
    private final String mUrl;
    private Bitmap mData;

    public ImageData(String url) {
        mUrl = url;
    }

    public Bitmap getData() {
        return mData;
    }
}

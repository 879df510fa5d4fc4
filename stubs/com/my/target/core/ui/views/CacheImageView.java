/*
 * Stand-in for the myTarget SDK (core.ui.views.CacheImageView), written from the callers in the app's
 * com/my/target/core/ui/views/StandardNativeView.java.
 */
package com.my.target.core.ui.views;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image view that shows a banner's image.
 */
public class CacheImageView extends ImageView {
    public CacheImageView(Context context) {
        super(context);
    }
}

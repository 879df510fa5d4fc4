/*
 * Stand-in for ExoPlayer 2's ExtractorMediaSource (ExoPlayer is not served on Maven Central),
 * written from the app's callers: the media at a URI, read through a data source factory and
 * split by an extractors factory.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

public final class ExtractorMediaSource {
    private final Uri mUri;
    private final Object mDataSourceFactory;
    private final Object mExtractorsFactory;
    private final Handler mEventHandler;
    private final Object mEventListener;

    /**
     * Only stores its arguments; unlike ExoPlayer's source, it implements no MediaSource and never
     * loads or extracts media.
     */
    public ExtractorMediaSource(Uri uri, Object dataSourceFactory, Object extractorsFactory,
                                Handler eventHandler, Object eventListener) {
        mUri = uri;
        mDataSourceFactory = dataSourceFactory;
        mExtractorsFactory = extractorsFactory;
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    public Uri getUri() {
        return mUri;
    }
}

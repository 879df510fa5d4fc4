/*
 * Queries a MediaSource for media items on a background thread, keeps the last list, and reloads
 * when MediaStore image or video content changes. onStartLoading redelivers the cached list,
 * registers one change observer, and forces a load when content changed or nothing is cached.
 * Every result passes through setFiles, which drops results after a reset and holds them while
 * stopped. onReset unregisters the observer and clears the cache.
 */
package unnamed;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads list of {@link MediaItem} asynchronously.
 */
public class MediaFilesLoader extends AsyncTaskLoader<List<MediaItem>> {

    @NonNull
    private final MediaSource source;

    @Nullable
    private List<MediaItem> cachedFiles;
    @Nullable
    private MediaSource.BucketFilter filter;
    @Nullable
    private ContentObserver mediaObserver;

    @Override
    public void deliverResult(List<MediaItem> data) {
        // Routing through setFiles applies the reset check and caching to every result.
        setFiles(data);
    }

    @Override
    public List<MediaItem> loadInBackground() {
        return queryFiles();
    }

    public MediaFilesLoader(Context context, @NonNull MediaSource source,
                            @Nullable MediaSource.BucketFilter filter) {
        super(context);
        this.source = source;
        this.filter = filter;
    }

    @Override
    protected void onReset() {
        onStopLoading();
        cachedFiles = null;
        if (mediaObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mediaObserver);
            mediaObserver = null;
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    public void setFiles(List<MediaItem> mediaItems) {
        if (isReset()) {
            // Results arriving after a reset are discarded rather than cached.
            return;
        }

        cachedFiles = mediaItems;
        // While stopped the list is only cached; onStartLoading delivers it on the next start.
        if (isStarted()) {
            super.deliverResult(mediaItems);
        }
    }

    public List<MediaItem> queryFiles() {
        return filter == null ? source.getItems() : source.getItems(filter);
    }

    @Override
    protected void onStartLoading() {
        if (cachedFiles != null) {
            // The cached list is shown at once, before any reload triggered below replaces it.
            setFiles(cachedFiles);
        }
        if (mediaObserver == null) {
            this.mediaObserver = new MediaChangeObserver();
            // The observer is registered only once, with notifyForDescendants true, for both the
            // image and video external URIs.
            getContext().getContentResolver().
                    registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
            getContext().getContentResolver().
                    registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        }

        // takeContentChanged returns and clears the flag that onContentChanged sets while the
        // loader is stopped.
        if (takeContentChanged() || cachedFiles == null) {
            forceLoad();
        }
    }

    class MediaChangeObserver extends ContentObserver {

        private MediaChangeObserver() {
            // The Handler binds to the looper of the thread creating the observer, the one running
            // onStartLoading.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

}

/*
 * Asks the system media store for mini-kind image thumbnails on a single background thread and
 * does not keep the returned bitmap. generateThumbnail wraps an item in a GenerateThumbnail
 * runnable and submits it. At most 30 runnables can wait; any further ones are silently dropped by
 * DiscardPolicy. Items whose duration is non-null are skipped.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.Context;
import android.provider.MediaStore;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pelraro.filemanager.loaders.AsyncExecutor;

import unnamed.MediaItem;

public class SystemThumbnailGenerator extends ThreadPoolExecutor {

    public SystemThumbnailGenerator() {
        // The value 15 is handed to ThumbnailThreadFactory, which applies it as the thread's OS
        // priority when the worker starts.
        super(1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(30),
                new AsyncExecutor.ThumbnailThreadFactory(15),
                new ThreadPoolExecutor.DiscardPolicy());
        // The single worker exits after 30 idle seconds and is created again on the next
        // submission.
        allowCoreThreadTimeOut(true);
    }


    public void generateThumbnail(Context context, MediaItem thumbnail) {
        execute(new GenerateThumbnail(context, thumbnail));
    }


    static class GenerateThumbnail implements Runnable {
        private MediaItem mThumbnail;
        private Context mContext;


        GenerateThumbnail(Context context, MediaItem thumbnail) {
            mThumbnail = thumbnail;
            mContext = context;
        }


        @Override
        public void run() {
            // A null duration is the only test: items with any duration are skipped.
            if (mThumbnail.getDuration() == null) {
                MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                        mThumbnail.getId(),
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null);
            }
        }

    }

}

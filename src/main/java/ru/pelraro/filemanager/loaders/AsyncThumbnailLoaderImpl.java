/*
 * Loads thumbnails for views off the main thread and hands them back on the main thread. load
 * first checks the view's tag for an earlier ThumbnailLoadTask. It then either serves a cached
 * drawable at once or queues a new task on the shared AsyncExecutor and stores that task as the
 * view's tag. The task decodes through BitmapLoader on a worker, then posts itself to a
 * main-looper Handler. The Handler passes the result to the callback only if the view is still
 * alive and its tag is still that same task. The view tag is the state that links each view to its
 * latest request, so all tag access stays on the main thread.
 */
package ru.pelraro.filemanager.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.BitmapLoader;
import unnamed.BitmapMemoryCache;
import unnamed.BitmapTransformation;
import unnamed.MediaItem;
import unnamed.OrientedBitmapDrawable;
import unnamed.ThumbnailCallback;
import unnamed.ThumbnailLoader;

@LogConfig(logLevel = Level.D, logTag = "AsyncThumbnailLoader")
public class AsyncThumbnailLoaderImpl implements ThumbnailLoader {
    private static final Log log = Log.getLog(BitmapLoader.class);


    private static AsyncThumbnailLoaderImpl instance;


    /**
     * Creates the instance lazily without locking, which depends on every call coming from the
     * main thread; the application context keeps the loader from holding on to an activity.
     */
    @MainThread
    public static ThumbnailLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AsyncThumbnailLoaderImpl(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * Because the loader is a singleton, all thumbnail requests share this one pool.
     */
    private final AsyncExecutor executor = new AsyncExecutor();


    private AsyncThumbnailLoaderImpl(Context context) {
        bitmapLoader = new BitmapLoader(context);
    }


    private BitmapLoader bitmapLoader;


    @Override
    @MainThread
    public void setThumbnailListener(BitmapMemoryCache listener) {
        bitmapLoader.setBitmapPool(listener);
    }


    @Override
    @MainThread
    public void setTransformation(BitmapTransformation transformation) {
        bitmapLoader.setBitmapTransformer(transformation);
    }


    @MainThread
    @Override
    public <Target extends View> void load(MediaItem thumbnail, final Target target, final int width, final int height,
                                           final ThumbnailCallback<Target> callback, final long maxFileSize) {
        // Stops here when the view already has a pending task for the same item, so binding the
        // same view again does not queue a duplicate load.
        if (!cancelStaleTask(thumbnail, target)) {
            return;
        }

        log.d("cancel for" + thumbnail.getId());

        final BitmapDrawable drawable = bitmapLoader.getCachedDrawable(thumbnail);
        if (drawable != null) {

            callback.onThumbnailReady(drawable, thumbnail, target);
            // Clearing the tag records that no load is pending for this view; any earlier task was
            // already cancelled by cancelStaleTask.
            target.setTag(null);

        } else {

            final ThumbnailLoadTask task = new ThumbnailLoadTask<>(target, bitmapLoader, thumbnail,
                    width, height, callback, maxFileSize);
            executor.execute(task);

            // The tag is set after execute, but delivery runs on the main thread, which is busy in
            // this method, so the completion message can never check the tag before it is set.
            target.setTag(task);

        }
    }


    /**
     * @return Flag that curtent thumbnail should be loaded. False means that the target have fresh
     * loading task.
     */
    @MainThread
    private boolean cancelStaleTask(MediaItem thumbnail, View target) {
        // A null tag or a tag that is not a load task fails instanceof, and the method then
        // returns true.
        if (target.getTag() instanceof ThumbnailLoadTask) {
            ThumbnailLoadTask task = (ThumbnailLoadTask) target.getTag();
            if (task != null) {
                // A task for a different item is pulled from the queue if it is still waiting and
                // cancelled, so a late result cannot reach the view; a task for the same item is
                // left running.
                if (task.mThumbnail.getId() != thumbnail.getId()) {
                    log.d("cancelled task " + task.getId());
                    executor.remove(task);
                    task.cancel();
                } else {
                    return false;
                }
            }
        }
        return true;
    }


    static class ThumbnailLoadTask<T extends View> implements AsyncExecutor.PriorityTask {
        private final MediaItem mThumbnail;

        private final BitmapLoader mBitmapLoader;

        private final ThumbnailCallback<T> mCallback;

        /**
         * Held weakly so that waiting tasks do not keep views alive; cancel clears it, so a result
         * delivered later finds no view.
         */
        private final WeakReference<T> mTargetView;

        /**
         * Each new task takes the next value of a counter shared by all tasks. With compareTo,
         * tasks numbered 5 and 6 compare as 5 - 6 = -1, so the older request runs first.
         */
        private final int mPriority = sRequestCounter.getAndAdd(1);

        private final int mReqWidth;

        private final int mReqHeight;

        private final long mMaxSize;

        /**
         * Written on the worker and read only in the Handler callback, after the completion
         * message has been sent.
         */
        private Bitmap mResult;

        /**
         * Volatile so that a cancel made on the main thread is seen by the worker between its two
         * checks in run.
         */
        private volatile boolean mIsCancelled;


        public ThumbnailLoadTask(T targetView, BitmapLoader bitmapLoader, MediaItem thumbnail, int reqWidth,
                                 int reqHeight, ThumbnailCallback<T> callback, long maxSize) {
            mTargetView = new WeakReference<T>(targetView);

            mThumbnail = thumbnail;
            mReqWidth = reqWidth;
            mReqHeight = reqHeight;

            mBitmapLoader = bitmapLoader;
            mCallback = callback;
            mMaxSize = maxSize;
        }


        @Override
        public int getPriority() {
            return mPriority;
        }


        @Override
        public void cancel() {
            mTargetView.clear();
            mIsCancelled = true;
        }


        @Override
        public Long getId() {
            return mThumbnail.getId();
        }


        @Override
        public int compareTo(AsyncExecutor.PriorityTask another) {
            return getPriority() - another.getPriority();
        }


        @Override
        public String toString() {
            return "ThumbnailLoadTask{" + "mThumbnail=" + mThumbnail.getId() + '}';
        }


        @Override
        public void run() {
            // A task cancelled while still queued skips the decode entirely.
            if (mIsCancelled) {
                return;
            }

            mResult = mBitmapLoader.loadThumbnail(mThumbnail, mReqWidth, mReqHeight, mMaxSize);

            // A second check drops the result if the task was cancelled during the decode. A
            // cancel that slips in after this check is still caught by the weak reference and tag
            // checks in onBitmapLoaded.
            if (!mIsCancelled) {
                sMainHandler.obtainMessage(MSG_COMPLETE, this).sendToTarget();
            }
        }


        /**
         * Static, so priorities increase across every task in the process, whichever view or
         * loader created them.
         */
        private static final AtomicInteger sRequestCounter = new AtomicInteger();

        // handler to process async bitmap result
        private static final Handler sMainHandler = new Handler(Looper.getMainLooper(), new MessageHandler());

        private static final int MSG_COMPLETE = 1;

        /**
         * Runs on the main looper and returns true for every message, so no message goes on to
         * other handling.
         */
        static class MessageHandler implements Handler.Callback {
            @Override
            public boolean handleMessage(Message msg) {
                final ThumbnailLoadTask loadTask = (ThumbnailLoadTask) msg.obj;
                if (msg.what == MSG_COMPLETE) {
                    loadTask.onBitmapLoaded(loadTask.mResult);
                }
                return true;
            }
        }


        @MainThread
        private void onBitmapLoaded(@Nullable Bitmap bitmap) {
            // The result is dropped if the view has been collected or cleared by cancel.
            final T targetView = mTargetView.get();
            if (targetView != null) {
                final ThumbnailLoadTask loadTask = (ThumbnailLoadTask) targetView.getTag();
                log.d("task is " + loadTask);
                // The identity check drops a result when the view has since been bound to a newer
                // task. A null bitmap still gets wrapped and sent to the callback.
                if (loadTask != null && loadTask == this) {
                    targetView.setTag(null);
                    mCallback.onThumbnailReady(new OrientedBitmapDrawable(targetView.getResources(), bitmap,
                            mThumbnail.getOrientation()), mThumbnail, targetView);
                }
            }
        }

    }
}

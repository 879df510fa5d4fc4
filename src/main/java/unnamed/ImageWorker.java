/*
 * Loads images into views through a memory and disk cache and background tasks, and shares one
 * task per image id among all the views that ask for it. loadImage answers from the memory cache
 * when the entry is not expired. Otherwise it shows a placeholder drawable that holds a weak
 * reference to a BitmapWorkerTask, and either starts that task or adds the view to the task
 * already stored in taskMap under the same id. A task waits on pauseLock while pauseWork is set,
 * then runs an AvatarLoader that tries the address book, then the disk cache, then the subclass's
 * decodeImage. It delivers to views whose drawable still points at it. A view's current task is
 * read back from its drawable, so the placeholder must be set on the view before the task
 * delivers; without initCache, cache stays null and only address-book avatars can load.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.bitmapfun.upgrade.AsyncTask;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.bitmapfun.upgrade.LoadAvatarFromLocalAdressbookCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "ImageWorker", logLevel = Level.D)
public abstract class ImageWorker {

    /**
     * Running tasks by image id, so concurrent requests for one id share a download; an entry is
     * removed when its task delivers, is cancelled, or loses every view in cancelPotentialWork.
     */
    private final HashMap<String, BitmapWorkerTask> taskMap;
    private BitmapLruCache cache;
    /**
     * Read by WorkerAvatarLoader.shouldLoad; while true the loader skips the disk and decode steps
     * and returns nothing new.
     */
    private boolean paused = false;
    /**
     * While true, tasks block in downloadInBackground on pauseLock until they are woken and find
     * it false or themselves cancelled.
     */
    protected boolean pauseWork = false;
    private final Object pauseLock = new Object();
    protected Resources resources;
    private BitmapLruCache.CacheCallback cacheListener;

    protected Bitmap placeholderBitmap;

    protected ImageWorker(Context context) {
        resources = context.getResources();
        taskMap = new HashMap<>();
    }

    /**
     * A memory hit counts as fresh when the cache has no expiry date for the id or
     * ImageParameters.isExpiredAt says the date has not passed. An expired hit is not shown, but
     * its bitmap becomes the loading placeholder, so the old picture stays visible while the
     * reload runs.
     */
    public void loadImage(ImageParameters request, BitmapCallback target,
                          int cacheWidth, int cacheHeight, ImageDownloader downloader, Context context) {
        // A null request leaves the target untouched.
        if (request == null) {
            return;
        }
        BitmapDrawable drawable = null;
        Bitmap loadingHolder = null;
        if (cache != null) {
            drawable = cache.getFromMemory(request.getId());
            if (drawable != null) {
                loadingHolder = drawable.getBitmap();
                Date date = cache.getExpiredDate(request.getId());
                if (date == null || !ImageParameters.isExpiredAt(date)) {
                    // The fresh result is shown first; removing the view from every task
                    // afterwards keeps an older task from later overwriting it.
                    target.showResult((OrientedBitmapDrawable) drawable);
                    // possible case when view is used in second time for loading another image.
                    cancelTasks(target);
                    return;
                }
            }
        }

        // With no stale cached bitmap, the target's own bitmap, such as a preset placeholder, is
        // kept on screen during loading.
        if (loadingHolder == null) {
            loadingHolder = target.getBitmap();
        }
        // False only when the view already shows a task for this same id, in which case nothing is
        // started or queued again.
        if (cancelPotentialWork(request, target.getView())) {
            BitmapWorkerTask task = taskMap.get(request.getId());
            if (task == null) {
                task = new BitmapWorkerTask(request, target, context, downloader, cacheWidth, cacheHeight);
                // The placeholder is set before the task is stored and started, so pruneTargets,
                // which keeps only views whose drawable points at this task, treats this view as
                // current.
                applyPlaceholder(target, task, loadingHolder);

                taskMap.put(request.getId(), task);

                // The empty parameter array is ignored, because downloadInBackground takes
                // everything it needs from the task's fields.
                task.executeOnExecutor(AsyncTask.TASK_EXECUTOR, new Object[0]);
            } else {
                // Joining a running task: the placeholder points the view at that task, and the
                // target is queued so it receives the shared result.
                applyPlaceholder(target, task, loadingHolder);
                task.addTarget(target);
            }
        }
    }

    /**
     * The placeholder keeps the loading bitmap when there is one, and otherwise carries no bitmap;
     * either way it links the view to the task.
     */
    private void applyPlaceholder(BitmapCallback target, BitmapWorkerTask task, Bitmap loadingHolder) {
        CachedAvatarDrawable placeholder;
        if (loadingHolder != null) {
            placeholder = new CachedAvatarDrawable(resources, loadingHolder, task);
        } else {
            placeholder = new CachedAvatarDrawable(resources, task);
        }
        target.showDrawable(placeholder);
    }

    /**
     * Detaches the view from every running task. Tasks left without views are not cancelled here;
     * they stop through pruneTargets and shouldLoad.
     */
    private void cancelTasks(BitmapCallback target) {
        ImageView view = target.getView();
        if (view != null) {
            for (Map.Entry<String, BitmapWorkerTask> entry : taskMap.entrySet()) {
                BitmapWorkerTask task = entry.getValue();
                task.removeTargetsFor(view);
            }
        }
    }

    /**
     * Synchronous counterpart of loadImage with no tasks, placeholders or views. A memory hit is
     * returned when its expiry date is null or still in the future. Otherwise an AvatarLoader runs
     * on the calling thread and may read the address book or disk, or call decodeImage. Example:
     * an expiry date equal to the current instant fails before(), so the image is loaded again.
     */
    public BitmapDrawable loadDrawable(ImageParameters imageParameters, int width, int height, ImageDownloader downloader, Context context) {
        if (imageParameters == null) {
            return null;
        }

        AvatarLoader avatarLoader;
        BitmapDrawable result = null;
        if (cache != null) {
            result = cache.getFromMemory(imageParameters.getId());
            if (result != null) {
                Date date = cache.getExpiredDate(imageParameters.getId());
                if (date != null && new Date().before(date)) {
                    // from memory
                    return result;
                } else if (date == null) {
                    return result;
                }
            }
        }

        avatarLoader = new AvatarLoader(imageParameters, context, downloader, width, height);
        result = avatarLoader.loadAvatar();
        return result;
    }

    public void setPlaceholderResource(int res) {
        placeholderBitmap = BitmapFactory.decodeResource(resources, res);
    }

    /**
     * Replaces any previous cache and queues a background FLUSH on the new one.
     */
    public void initCache(BitmapLruCache.CacheCallback listener) {
        cacheListener = listener;
        cache = new BitmapLruCache(cacheListener);
        new CacheOperationTask().execute(CacheOperationTask.FLUSH);
    }

    public BitmapLruCache getCache() {
        return cache;
    }

    /**
     * Returns false only when the view's current task has the same id. Otherwise the view is
     * detached from its own task and from every other task, and returns true. A null view, or a
     * view without a task drawable, also gives true. Only the view's own task is cancelled and
     * unmapped when it is left empty.
     */
    public boolean cancelPotentialWork(ImageParameters request, ImageView imageView) {
        BitmapWorkerTask task = findBitmapWorkerTask(imageView);
        if (task != null) {
            if (task.request.getId().equals(request.getId())) {
                return false;
            } else {
                task.removeTargetsFor(imageView);
                // the view may also be queued on other tasks
                for (Map.Entry<String, BitmapWorkerTask> entry : taskMap.entrySet()) {
                    entry.getValue().removeTargetsFor(imageView);
                }
                if (!task.hasTargets()) {
                    // cancel(true) interrupts the worker, so a task blocked on pauseLock wakes up
                    // and re-checks isCancelled.
                    task.cancel(true);
                    taskMap.remove(task.request.getId());
                }
            }
        }
        return true;
    }

    /**
     * Cancels each task and clears the map through the iterator. When a cancelled task later
     * reaches finishDownload, its identity check finds no entry left to remove.
     */
    public void cancelAllWork() {
        Iterator<Map.Entry<String, BitmapWorkerTask>> iterator = taskMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BitmapWorkerTask> entry = iterator.next();
            BitmapWorkerTask task = entry.getValue();
            if (task != null) {
                task.cancel(true);
            }
            iterator.remove();
        }
    }

    /**
     * The task comes from a CachedAvatarDrawable's weak reference. The result is null for a null
     * view, for a drawable of any other kind, or after the task has been garbage-collected.
     */
    private BitmapWorkerTask findBitmapWorkerTask(ImageView view) {
        if (view != null) {
            Drawable drawable = view.getDrawable();
            if (drawable instanceof BitmapWorkerTaskProvider) {
                BitmapWorkerTaskProvider provider = (BitmapWorkerTaskProvider) drawable;
                return provider.getBitmapWorkerTask();
            }
        }
        return null;
    }

    protected void flushCache() {
        if (cache != null) {
            cache.flush();
        }
    }

    protected void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    protected void syncCache() {
        if (cache != null) {
            cache.sync();
        }
    }

    /**
     * The field is set to null after closing, so later cache-backed steps are skipped rather than
     * run on a closed cache.
     */
    protected void closeCache() {
        if (cache != null) {
            cache.close();
            cache = null;
        }
    }

    /**
     * Each pair moves the cached entry from the key in its first element to the key in its second.
     */
    public void addEntries(List<IdPair<String>> entries) {
        new CacheWriter().putAll(entries);
    }

    /**
     * Requires initCache to have run, since the cache is used here without a null check.
     */
    public void removeEntries(List<ImageParameters> imageParams) {
        for (ImageParameters entry : imageParams) {
            cache.remove(entry);
        }
    }

    public void preloadAvatars(Context context) {
        new AvatarPreloader().preloadAll(context);
    }

    public void clearCacheAsync() {
        new CacheOperationTask().execute(CacheOperationTask.CLEAR);
    }

    public void syncCacheAsync() {
        new CacheOperationTask().execute(CacheOperationTask.SYNC);
    }

    /**
     * Returning null means nothing could be produced. The loader then keeps a stale disk copy when
     * it has one, or returns null.
     */
    @Nullable
    protected abstract BitmapLruCache.BitmapResult decodeImage(ImageParameters imageParameters, int cacheWidth, int cacheHeight, Context context, ImageDownloader downloader);

    /**
     * Placeholder drawable that links a view to its loading task. The reference is weak, so a view
     * showing the placeholder does not keep a finished task alive.
     */
    static public class CachedAvatarDrawable extends BitmapDrawable implements BitmapWorkerTaskProvider {

        private final WeakReference<BitmapWorkerTask> taskReference;

        public CachedAvatarDrawable(Resources resources, Bitmap bitmap, BitmapWorkerTask target) {
            super(resources, bitmap);
            taskReference = new WeakReference<>(target);
        }

        public CachedAvatarDrawable(Resources resources, BitmapWorkerTask target) {
            super(resources, (Bitmap) null);
            taskReference = new WeakReference<>(target);
        }

        @Override
        public BitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }

        @Override
        public String toString() {
            return CachedAvatarDrawable.class + " " + super.toString();
        }
    }

    /**
     * One background load for one image id, shared by every callback queued in pendingViews. The
     * queue is concurrent because the worker prunes it while callers may still add targets.
     */
    public class BitmapWorkerTask extends AsyncTask implements ResultListener {
        private ImageParameters request;
        private int width;
        private int height;
        private Context context;

        private final ImageDownloader downloader;
        private final ConcurrentLinkedQueue<BitmapCallback> pendingViews = new ConcurrentLinkedQueue<>();

        public BitmapWorkerTask(ImageParameters request, BitmapCallback callback, Context context, ImageDownloader downloader, int width, int height) {
            addTarget(callback);
            this.request = request;
            this.context = context;
            this.downloader = downloader;
            this.width = width;
            this.height = height;
        }

        public void addTarget(BitmapCallback target) {
            pendingViews.add(target);
        }

        /** returns how many were removed */
        public int removeTargetsFor(ImageView imageView) {
            int removedCount = 0;
            Iterator<BitmapCallback> iterator = pendingViews.iterator();
            while (iterator.hasNext()) {
                BitmapCallback target = iterator.next();
                if (target.getView() == imageView) {
                    iterator.remove();
                    ++removedCount;
                }
            }
            return removedCount;
        }

        public boolean hasTargets() {
            return pendingViews.size() != 0;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((OrientedBitmapDrawable) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            showProgress((OrientedBitmapDrawable[]) values);
        }

        /**
         * A cancel(true) interrupt is caught here, and the loop then exits because isCancelled is
         * checked on each pass; a cancelled task returns null without loading.
         */
        protected OrientedBitmapDrawable downloadInBackground(Object... object) {
            // wait while work is paused
            synchronized (pauseLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The task passes itself as the listener, so interim drawables, such as the stale copy
            // of an expired persistent entry, reach the views before the final result.
            return isCancelled() ? null : new WorkerAvatarLoader(this).loadAvatar();
        }

        /**
         * Called on the worker thread; publishProgress hands the drawable to onProgressUpdate and
         * then to showProgress for delivery.
         */
        @Override
        public void onResult(OrientedBitmapDrawable bitmapDrawable) {
            publishProgress(new OrientedBitmapDrawable[]{bitmapDrawable});
        }

        protected void showProgress(OrientedBitmapDrawable... values) {
            super.onProgressUpdate(values);
            notifyTargets(values[0]);
        }

        /**
         * The entry is removed only if it is still this task, because cancelPotentialWork may
         * already have mapped a newer task to the same id.
         */
        protected void deliverResult(OrientedBitmapDrawable drawable) {
            if (taskMap.get(request.getId()) == this) {
                taskMap.remove(request.getId());
            }
            notifyTargets(drawable);
        }

        /**
         * Each delivery first prunes views that no longer show this task; when none remain,
         * nothing is delivered. A null drawable makes each remaining callback show its
         * placeholder.
         */
        private void notifyTargets(OrientedBitmapDrawable drawable) {
            for (BitmapCallback callback : pendingViews) {
                if (pruneTargets()) {
                    if (drawable != null) {
                        callback.showResult(drawable);
                    } else {
                        callback.showPlaceholder();
                    }
                }
            }
        }

        @Override
        protected void onCancelled(Object o) {
            finishDownload((OrientedBitmapDrawable) o);
        }

        /**
         * Besides removing its own map entry, wakes every task waiting on pauseLock so that each
         * re-checks pauseWork and its cancel state.
         */
        protected void finishDownload(OrientedBitmapDrawable drawable) {
            super.onCancelled(drawable);
            if (taskMap.get(request.getId()) == this) {
                taskMap.remove(request.getId());
            }

            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        class WorkerAvatarLoader extends AvatarLoader {
            private final ResultListener listener;

            public WorkerAvatarLoader(ResultListener listener) {
                super(BitmapWorkerTask.this.request, BitmapWorkerTask.this.context, BitmapWorkerTask.this.downloader,
                        BitmapWorkerTask.this.width, BitmapWorkerTask.this.height);
                this.listener = listener;
            }

            @Override
            protected boolean shouldLoad() {
                // Loading goes on only while the task is not cancelled, at least one view still
                // shows it, and paused is false.
                return !BitmapWorkerTask.this.isCancelled() && BitmapWorkerTask.this.pruneTargets() && !paused;
            }

            @Override
            protected void onDrawableLoaded(OrientedBitmapDrawable drawable) {
                super.onDrawableLoaded(drawable);
                listener.onResult(drawable);
            }
        }

        /**
         * Drops callbacks whose view is gone or now shows another task, then reports whether any
         * remain.
         */
        private boolean pruneTargets() {
            Iterator<BitmapCallback> iterator = pendingViews.iterator();
            while (iterator.hasNext()) {
                BitmapCallback target = iterator.next();
                ImageView view = target.getView();
                BitmapWorkerTask taskFromImageView = findBitmapWorkerTask(view);
                if (view == null || taskFromImageView != this) {
                    iterator.remove();
                }
            }
            return hasTargets();
        }
    }

    /**
     * Runs the load steps for one request. Used directly by loadDrawable, where shouldLoad is
     * always true, and by WorkerAvatarLoader inside tasks.
     */
    class AvatarLoader {

        protected boolean shouldLoad() {
            return true;
        }

        private ImageParameters request;
        private final ImageDownloader downloader;

        private int width;
        private int height;

        private Context context;

        public AvatarLoader(ImageParameters request, Context context, ImageDownloader downloader, int width, int height) {
            this.request = request;
            this.context = context;
            this.downloader = downloader;

            this.width = width;
            this.height = height;
        }

        /**
         * Stored metadata for the id decides the path: an unexpired local avatar is read from the
         * address book first, and anything else, or a failed read, goes through the disk cache and
         * decodeImage.
         */
        OrientedBitmapDrawable loadAvatar() {
            ImageParameters imageRequest = loadRequestInfo(context, request.getId());
            long maxAge = imageRequest.getMaxAge();
            String etag = imageRequest.getEtag();
            Date expiredDate = imageRequest.getExpiredDate();
            OrientedBitmapDrawable bitmapDrawable = null;
            if (imageRequest.isLocalAvatar() && !ImageParameters.isExpiredAt(expiredDate)) {
                bitmapDrawable = loadFromAddressBook();
            }
            if (bitmapDrawable == null) {
                bitmapDrawable = loadAndStore(expiredDate, etag, maxAge);
            }
            return bitmapDrawable;
        }

        /**
         * The command writes the image bytes into the buffer. On an OK status they are decoded and
         * the drawable is kept in memory only. A failed status or undecodable bytes give null.
         */
        private OrientedBitmapDrawable loadFromAddressBook() {
            OrientedBitmapDrawable drawable;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            LoadAvatarFromLocalAdressbookCommand command = new LoadAvatarFromLocalAdressbookCommand(
                    byteArrayOutputStream, context, request);
            CommandStatus status = (CommandStatus) command.execute();
            if (status != null && StatusUtils.statusOK(status)) {
                byte[] bitmapData = byteArrayOutputStream.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, byteArrayOutputStream.size());
                if (bitmap != null) {
                    BitmapLruCache.BitmapResult result = new BitmapLruCache.BitmapResult(bitmap, null);
                    drawable = toDrawable(result);
                    cacheDrawable((BitmapDrawable) drawable);
                    return drawable;
                }
            }
            return null;
        }

        /**
         * Returns null when there is no cache or shouldLoad is false. A disk miss decodes the
         * image and stores remote images on disk and in memory, local ones in memory only. An
         * expired persistent disk hit is first published as an interim result and then downloaded
         * again. Any other disk hit is shown as it is and kept in memory.
         */
        private OrientedBitmapDrawable loadAndStore(Date expiredDate, String etag, long maxAge) {
            OrientedBitmapDrawable drawable = null;
            if (cache != null && shouldLoad()) {
                BitmapLruCache.BitmapResult bitmap;
                try {
                    bitmap = cache.getFromDisk(request.getId());
                } catch (DecodeBitmapFileMemoryError.HolderException error) {
                    // A decode memory error is rethrown as the throwable its builder creates for
                    // this context.
                    throw error.getBuilder().create(context);
                }
                // The stored metadata is copied onto the request only on a disk hit, so the
                // isExpired check below uses the saved expiry.
                if (bitmap != null) {
                    if (expiredDate != null) {
                        request.setExpiredDate(expiredDate);
                    }
                    request.setEtag(etag);
                    request.setMaxAge(maxAge);
                }
                if (bitmap == null) {
                    // shouldLoad is checked again because the disk read may take long enough for
                    // the views to move on.
                    if (shouldLoad()) {
                        bitmap = decodeImage(request, width, height, context, downloader);
                    }
                    if (bitmap != null) {
                        drawable = toDrawable(bitmap);

                        if (!request.isLocalAvatar()) {
                            putInCache(drawable, bitmap);
                        } else {
                            cacheDrawable((BitmapDrawable) drawable);
                        }
                    }
                } else {
                    if (request.isPersistent() && request.isExpired()) {
                        if (shouldLoad()) {
                            onDrawableLoaded(toDrawable(bitmap));
                            // reload the expired persistent entry
                            BitmapLruCache.BitmapResult updatedRequest = decodeImage(request, width, height, context, downloader);
                            // A failed reload keeps the stale disk copy as the result.
                            if (updatedRequest == null) {
                                drawable = toDrawable(bitmap);
                            } else {
                                drawable = toDrawable(updatedRequest);
                                if (!request.isLocalAvatar()) {
                                    // Removes every stored row and cache entry for this email and
                                    // account before storing the fresh copy, so older variants are
                                    // not served later; the fresh row, saved by the download, is
                                    // written again.
                                    deleteStoredEntries(context);
                                    request.save(context);
                                    cacheDrawable((BitmapDrawable) drawable);
                                    replaceInCache(drawable, updatedRequest);
                                } else {
                                    removeFromCache();
                                    cacheDrawable((BitmapDrawable) drawable);
                                }
                            }
                        }
                    } else {
                        drawable = toDrawable(bitmap);
                        cacheDrawable((BitmapDrawable) drawable);
                    }
                }
            }
            return drawable;
        }

        /**
         * Evicts from the cache every stored row matching this email and account, and only then
         * deletes those rows. The rows must be read before the delete, because the cache keys come
         * from them.
         */
        private void deleteStoredEntries(Context context) {
            String selection = buildSelection();
            String[] selectionArgs = buildSelectionArgs();
            Cursor cursor = context.getContentResolver().query(ImageParameters.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()){
                        ImageParameters parameters = ImageParameters.fromCursor(cursor, context);
                        removeEntry(parameters);
                    }
                } finally {
                    cursor.close();
                }
            }
            context.getContentResolver().delete(ImageParameters.CONTENT_URI, selection, selectionArgs);
        }

        /**
         * An empty or null account selects rows with a NULL account and takes one argument.
         * Example: account "x" gives "avatar_email=? AND account=?" with arguments [email, "x"].
         * This must stay in step with buildSelectionArgs.
         */
        private String buildSelection() {
            return new StringBuilder()
                    .append("avatar_email=? AND account")
                    .append(TextUtils.isEmpty(request.getAccount()) ? " IS NULL" : "=?")
                    .toString();
        }

        private String[] buildSelectionArgs() {
            List<String> args = new ArrayList<>();
            args.add(request.getEmail());
            if (!TextUtils.isEmpty(request.getAccount())) {
                args.add(request.getAccount());
            }
            return args.toArray(new String[args.size()]);
        }

        /**
         * addToCache receives the source stream, so the encoded bytes can be stored together with
         * the drawable.
         */
        private void putInCache(BitmapDrawable bitmapDrawable, BitmapLruCache.BitmapResult result) {
            if (cache != null) {
                cache.addToCache(request, bitmapDrawable, context, result.getSource());
            }
        }

        private void replaceInCache(BitmapDrawable bitmapDrawable, BitmapLruCache.BitmapResult result) {
            if (cache != null) {
                cache.remove(request);
                cache.addToCache(request, bitmapDrawable, context, result.getSource());
            }
        }

        private void removeFromCache() {
            if (cache != null) {
                cache.remove(request);
            }
        }

        private void removeEntry(ImageParameters entry) {
            if (cache != null) {
                cache.remove(entry);
            }
        }

        protected void onDrawableLoaded(OrientedBitmapDrawable drawable) {
        }

        /**
         * Memory only, tagged with the request's expiry date, which the memory-hit checks in
         * loadImage and loadDrawable compare against.
         */
        private void cacheDrawable(BitmapDrawable drawable) {
            if (cache != null) {
                cache.addToMemory(request.getId(), drawable, request.getExpiredDate());
            }
        }

        /**
         * The rotation comes from the EXIF data of the source bytes, so the view can orient the
         * bitmap.
         */
        private OrientedBitmapDrawable toDrawable(BitmapLruCache.BitmapResult result) {
            return new OrientedBitmapDrawable(this.context.getResources(), result.getBitmap(), ImageResizeUtils.getExifOrientation(result.getSource()));
        }

        /**
         * Reads the stored metadata row for the id from the content provider. When no row exists,
         * a blank ImageParameters is returned; the expiry is stored in milliseconds.
         */
        private ImageParameters loadRequestInfo(Context context, String id) {
            Uri infoUri = ImageParameters.CONTENT_URI.buildUpon().appendPath(id).build();
            ImageParameters info = new ImageParameters();

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(infoUri,
                        new String[]{"expired_date",
                                "etag",
                                "is_local_avatar",
                                "max_age"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    info.setExpiredDate(new Date(cursor.getLong(cursor.getColumnIndex("expired_date"))));
                    info.setEtag(cursor.getString(cursor.getColumnIndex("etag")));
                    info.setLocalAvatar(cursor.getInt(cursor.getColumnIndex("is_local_avatar")) == 1);
                    info.setMaxAge(cursor.getLong(cursor.getColumnIndex("max_age")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return info;
        }
    }

    interface ResultListener {
        void onResult(OrientedBitmapDrawable bitmapDrawable);
    }

    /**
     * For each account, moves the cached avatar from the key built by the older AvatarUrlConfig
     * URL to the key of the current createUrl URL, so it stays reachable. Requires an initialized
     * cache.
     */
    public class AvatarPreloader {
        protected AvatarPreloader() {
        }

        private String buildAvatarUrl(Context context, String account, String email, int avatarSize) {
            AvatarUrlConfig config = new AvatarUrlConfig(context, "avatar",
                    R.string.avatar_default_scheme_v1, R.string.avatar_default_host_v1);
            return new AvatarUrlCreator.Builder(config).build().buildUrl(account, email, avatarSize);
        }

        public void preloadAll(Context context) {
            CommonDataManager commonDataManager = CommonDataManager.from(context);
            List<MailboxProfile> profiles = commonDataManager.getAccountsFromDB();
            for (MailboxProfile profile : profiles) {
                String account = profile.getLogin();
                // The same pixel size is used for every account, and for both the old and the new
                // key.
                int avatarSize = (int) context.getResources().getDimension(R.dimen.account_avatar_size);
                String url = AvatarUrlCreator.createUrl(context, account, null, avatarSize);
                ImageParameters parameters = new ImageParameters(url);
                String id = parameters.getId();
                String oldUrl = buildAvatarUrl(context, account, null, avatarSize);
                ImageParameters imageParameters = new ImageParameters(oldUrl);
                String oldId = imageParameters.getId();
                cache.remapKey(oldId, id);
            }
        }
    }

    /**
     * Applies key remappings from id pairs onto the cache.
     */
    public class CacheWriter {
        protected CacheWriter() {
        }

        public void putAll(List<IdPair<String>> entries) {
            for (IdPair<String> entry : entries) {
                cache.remapKey(entry.getFirst(), entry.getSecond());
            }
        }
    }

    /**
     * Runs one cache maintenance command, chosen by an integer code, on a background thread.
     */
    public class CacheOperationTask extends AsyncTask {

        private static final int CLEAR = 0;
        private static final int FLUSH = 1;
        private static final int SYNC = 2;
        private static final int CLOSE = 3;

        protected CacheOperationTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runCommand(params);
        }

        protected Void runCommand(Object... params) {
            // The code must be an Integer; any other code throws IllegalArgumentException.
            switch ((Integer) params[0]) {
                case CLEAR:
                    clearCache();
                    break;
                case FLUSH:
                    flushCache();
                    break;
                case SYNC:
                    syncCache();
                    break;
                case CLOSE:
                    closeCache();
                    break;
                default:
                    throw new IllegalArgumentException("unknown method");
            }
            return null;
        }
    }
}

/*
 * Applies batches of cache operations to one UpdatableIndexedObjectsCache on the main thread. A
 * message carries in obj a list of CacheOperationInfo. Each entry names a CacheOperation and the
 * data it needs, and the entries run in list order. The same batch can also be applied at once on
 * the calling thread through sendMessageBlocking. Each CacheOperation constant wraps a handler
 * that calls the matching method of the cache.
 */
package ru.pelraro.mailbox.content.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@SuppressWarnings("unchecked")
@LogConfig(logLevel = Level.D, logTag = "CacheHandler")
public class CacheHandler extends Handler {

    /**
     * Every operation of every message is applied to this cache.
     */
    final UpdatableIndexedObjectsCache mUiCache;

    public CacheHandler(UpdatableIndexedObjectsCache cache) {
        // Bound to the main Looper, so messages sent through the Handler are handled on the main
        // thread.
        super(Looper.getMainLooper());
        mUiCache = cache;
    }

    /**
     * Runs the batch directly on the calling thread without queuing it, so every operation has
     * been applied when this returns.
     */
    public void sendMessageBlocking(Message message) {
        performCoherence(message);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        performCoherence(msg);
    }

    /**
     * msg.obj must be a List whose elements are CacheOperationInfo; any other element fails the
     * cast.
     */
    private void performCoherence(Message msg) {
        for (Object info : (List<?>) msg.obj) {
            ((CacheOperationInfo<?, ?>) info).getCacheOperation().handle((CacheOperationInfo) info, mUiCache);
        }
    }

    /**
     * Carries one operation and its arguments. The right constructor depends on the fields the
     * operation reads, and the fields it leaves unset stay null.
     */
    public static class CacheOperationInfo<T, ID> {
        private final CacheObjectHolder<ID, T> objectHolder;
        private final CacheOperation cacheOperation;
        private final Class<T> clazz;
        private final IndexHolder<ID, T> indexHolder;
        private final ID newId;

        /**
         * For PUT, REMOVE and UPDATE, which read clazz and the object holder.
         */
        public CacheOperationInfo(CacheOperation cacheOperation, CacheObjectHolder<ID, T> objectHolder, Class<T> clazz) {
            this.cacheOperation = cacheOperation;
            this.clazz = clazz;
            this.objectHolder = objectHolder;
            this.newId = null;
            this.indexHolder = null;
        }

        /**
         * For CHANGE_ID, which moves the holder's id to newId.
         */
        public CacheOperationInfo(CacheOperation cacheOperation, CacheObjectHolder<ID, T> objectHolder, ID newId, Class<T> clazz) {
            this.objectHolder = objectHolder;
            this.cacheOperation = cacheOperation;
            this.newId = newId;
            this.clazz = clazz;
            this.indexHolder = null;
        }

        /**
         * For INDEX_COPY, which installs the given IndexHolder for clazz; CLEAR, which needs only
         * clazz, also fits here.
         */
        public CacheOperationInfo(CacheOperation cacheOperation, Class<T> clazz, IndexHolder<ID, T> indexHolder) {
            this.cacheOperation = cacheOperation;
            this.clazz = clazz;
            this.objectHolder = null;
            this.newId = null;
            this.indexHolder = indexHolder;
        }
        /**
         * For CLEAR_ALL, LOCK_NOTIFICATION and UNLOCK_NOTIFICATION, which read no fields.
         */
        public CacheOperationInfo(CacheOperation cacheOperation) {
            this.cacheOperation = cacheOperation;
            this.clazz = null;
            this.objectHolder = null;
            this.newId = null;
            this.indexHolder = null;
        }
        @Nullable
        public CacheObjectHolder<ID, T> getObjectHolder() {
            return objectHolder;
        }

        @Nullable
        public Class<T> getClazz() {
            return clazz;
        }

        @Nullable
        public IndexHolder<ID, T> getIndexHolder() {
            return indexHolder;
        }

        public CacheOperation getCacheOperation() {
            return cacheOperation;
        }

        public ID getNewId() {
            return newId;
        }
    }

    /**
     * Each constant reads the info's fields directly and forwards them to the cache, so a constant
     * that reads objectHolder needs an info built with one.
     */
    public enum CacheOperation {
        PUT(new CacheOperationHandler() {
            @Override
            public <T, ID> void handle(CacheOperationInfo<T, ID> info, UpdatableIndexedObjectsCache cache) {
                cache.put(info.clazz, info.objectHolder.getId(), info.objectHolder.getItem());
            }
        }), REMOVE(new CacheOperationHandler() {
            @Override
            public <T, ID> void handle(CacheOperationInfo<T, ID> info, UpdatableIndexedObjectsCache cache) {
                cache.remove(info.clazz, info.objectHolder.getId());
            }
        }), CHANGE_ID(new CacheOperationHandler() {
            @Override
            public <T, ID> void handle(CacheOperationInfo<T, ID> info, UpdatableIndexedObjectsCache cache) {
                cache.updateId(info.clazz, info.objectHolder.getId(), info.newId);
            }
        }), CLEAR(new CacheOperationHandler() {
            @Override
            public <T, ID> void handle(CacheOperationInfo<T, ID> info, UpdatableIndexedObjectsCache cache) {
                cache.clear(info.clazz);
            }
        }), CLEAR_ALL(new CacheOperationHandler() {
            @Override
            public <T, ID> void handle(CacheOperationInfo<T, ID> info, UpdatableIndexedObjectsCache cache) {
                cache.clearAll();
            }
        }), UPDATE(new CacheOperationHandler() {
            @Override
            public <T, ID> void handle(CacheOperationInfo<T, ID> info, UpdatableIndexedObjectsCache cache) {
                cache.update(info.clazz, info.getObjectHolder());
            }
        }) , LOCK_NOTIFICATION(new CacheOperationHandler() {
            @Override
            public <T, ID> void handle(CacheOperationInfo<T, ID> info, UpdatableIndexedObjectsCache cache) {
                cache.lockNotification();
            }
        }), UNLOCK_NOTIFICATION(new CacheOperationHandler() {
            @Override
            public <T, ID> void handle(CacheOperationInfo<T, ID> info, UpdatableIndexedObjectsCache cache) {
                cache.unLockNotification();
            }
        }), INDEX_COPY(new CacheOperationHandler() {
            @Override
            public <T, ID> void handle(CacheOperationInfo<T, ID> info, UpdatableIndexedObjectsCache cache) {
                cache.updateIndex(info.getClazz(), info.getIndexHolder());
            }
        });
        private final CacheOperationHandler mCacheOperationHandler;

        CacheOperation(CacheOperationHandler cacheOperationHandler) {
            mCacheOperationHandler = cacheOperationHandler;
        }

        static abstract class CacheOperationHandler {
            /**
             * Private constructor, so only code inside CacheHandler, such as the constants'
             * anonymous handlers, can subclass it.
             */
            private CacheOperationHandler() {
            }

            public abstract <T, ID> void handle(CacheOperationInfo<T, ID> info, UpdatableIndexedObjectsCache cache);
        }

        /**
         * Dispatches to the handler given to this constant.
         */
        public <T, ID> void handle(CacheOperationInfo<T, ID> info, UpdatableIndexedObjectsCache cache) {
            mCacheOperationHandler.handle(info, cache);
        }
    }
}

/*
 * Keeps objects in memory, grouped by class and keyed by id, keeps an optional per-class index
 * holder in step with each change, and reports changes to a UI-thread handler as lists inside
 * Messages. Every public method except getUiCacheHandler runs under one read-write lock: reads
 * share the read lock, while each mutation takes the write lock so the map, the index and the
 * notification state change together. PUT, REMOVE and UPDATE are queued in an operations buffer
 * and sent as one batch, followed by an index copy for each class whose index changed. CHANGE_ID
 * and CLEAR are sent at once. lockNotification and unLockNotification bracket batches.
 */
package ru.pelraro.mailbox.content.cache;

import android.os.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.pelraro.mailbox.content.cache.CacheHandler.CacheOperationInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Thread safe
 * Working through UI handler
 */
@LogConfig(logLevel = Level.D, logTag="DoubledObjectCache")
public class DoubledObjectCache implements UpdatableObjectsCache {

    /**
     * clearAllUiMessages drops only pending REMOVABLE_MSG messages, so lock and unlock
     * notifications sent as NON_REMOVABLE_MSG stay queued.
     */
    private static final int REMOVABLE_MSG = 1;
    private static final int NON_REMOVABLE_MSG = 2;

    private final CacheHandler mUiCacheHandler;
    /**
     * Per-class stores, created lazily by getTypeCache; each inner map is a synchronized HashMap
     * from id to object.
     */
    private final ConcurrentHashMap<Class<?>, Map<?, ?>> mObjects;
    private final IndexManager mIndexManager;
    private final CacheOperationsBuffer mOperationsBuffer;
    /**
     * Classes whose index holder changed since the last batch; filled under the write lock and
     * drained by commitOperations, which appends one index copy per class.
     */
    private final Set<Class<?>> mIndexNotification = new HashSet<>();
    private final ReadWriteLock mLock = new ReentrantReadWriteLock();

    public DoubledObjectCache(CacheHandler uiCacheHandler) {
        mUiCacheHandler = uiCacheHandler;
        mObjects = new ConcurrentHashMap<>();
        mIndexManager = new IndexManager();
        mOperationsBuffer = new CacheOperationsBuffer();
    }

    public CacheHandler getUiCacheHandler() {
        return mUiCacheHandler;
    }

    /**
     * The registered holder is what put, remove, update and clear keep in step with this class's
     * objects.
     */
    public <T, ID> void registerIndexHolder(final Class<T> clazz, final IndexHolder<ID, T> indexHolder) {
        withWriteLock(new Callable<Void>() {
            @Override
            public Void call() {
                mIndexManager.register(clazz, indexHolder);
                return null;
            }
        });
    }

    @Override
    public <T> void registerClass(final Class<T> clazz) {
        // Only creates the empty per-class map; getTypeCache would also create it on first access.
        withWriteLock(new Callable<Void>() {
            @Override
            public Void call() {
                getTypeCache(clazz);
                return null;
            }
        });
    }

    public <T, ID> Collection<T> getAll(final Class<T> clazz) {
        return withReadLock(new Callable<Collection<T>>() {
            @Override
            public Collection<T> call() throws Exception {
                // Returns a snapshot of the values taken under the read lock; later puts do not
                // show through it.
                return new ArrayList<T>(DoubledObjectCache.this.<T, ID> getTypeCache(clazz).values());
            }
        });
    }

    @Override
    public <T, ID> T get(final Class<T> clazz, final ID id) {
        return withReadLock(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // Returns null for an unknown id.
                return DoubledObjectCache.this.<T, ID> getTypeCache(clazz).get(id);
            }
        });
    }

    @Override
    public <T, ID> void put(final Class<T> clazz, final ID id, final T obj) {
        withWriteLock(new Callable<Void>() {
            @Override
            public Void call() {
                // The index changes before the map, and the class is marked so the next committed
                // batch carries a fresh index copy.
                IndexHolder<ID, T> indexHolder = mIndexManager.getIndexHolder(clazz);
                if (indexHolder != null) {
                    indexHolder.put(obj);
                    addIndexHolderCopyNotification(clazz);
                }

                DoubledObjectCache.this.<T, ID> getTypeCache(clazz).put(id, obj);

                // PUT is buffered rather than sent; it reaches the UI in the next batch the
                // operations buffer commits.
                handleCacheOperation(clazz, new CacheObjectHolder<ID, T>(id, obj), CacheHandler.CacheOperation.PUT);
                return null;
            }
        });
    }

    @Override
    public <T, ID> void remove(final Class<T> clazz, final ID id) {
        withWriteLock(new Callable<Void>() {
            @Override
            public Void call() {
                Map<ID, T> cache = DoubledObjectCache.this.<T, ID> getTypeCache(clazz);

                IndexHolder<ID, T> indexHolder = mIndexManager.getIndexHolder(clazz);

                if (indexHolder != null) {
                    // The object has to be read before cache.remove below, because the index
                    // holder removes by object, not by id; an unknown id leaves the index
                    // untouched but still marks it for a copy.
                    T obj = cache.get(id);
                    if (obj != null) {
                        indexHolder.remove(obj);
                    }

                    addIndexHolderCopyNotification(clazz);
                }

                cache.remove(id);

                // REMOVE carries the id with a null item.
                handleCacheOperation(clazz, new CacheObjectHolder<ID, T>(id, null), CacheHandler.CacheOperation.REMOVE);
                return null;
            }
        });
    }

    @Override
    public <T, ID> T updateId(final Class<T> clazz, final ID oldId, final ID newId) {
        return withWriteLock(new Callable<T>() {
            @Override
            public T call() throws Exception {
                Map<ID, T> cache = DoubledObjectCache.this.<T, ID> getTypeCache(clazz);
                // If oldId is absent, null is stored under newId; the entry under oldId is
                // removed, as the UI cache does on CHANGE_ID.
                T obj = cache.remove(oldId);
                cache.put(newId, obj);

                // CHANGE_ID goes straight to the handler, outside the buffer, with the old id in
                // the holder and the new id passed separately; the index holder is not updated
                // here.
                sendMessage(clazz, new CacheObjectHolder<ID, T>(oldId, null), newId, CacheHandler.CacheOperation.CHANGE_ID);

                return obj;
            }
        });
    }

    @Override
    public <ID, T> void update(final Class<T> clazz, final CacheObjectHolder<ID, T> cacheObjectHolder) {
        withWriteLock(new Callable<Void>() {
            @Override
            public Void call() {
                Map<ID, T> cache = DoubledObjectCache.this.<T, ID> getTypeCache(clazz);
                // Ids that are not already cached are ignored: nothing is stored, buffered or
                // indexed for them.
                if (cache.containsKey(cacheObjectHolder.getId())) {
                    cache.remove(cacheObjectHolder.getId());
                    cache.put(cacheObjectHolder.getId(), cacheObjectHolder.getItem());

                    handleCacheOperation(clazz, cacheObjectHolder, CacheHandler.CacheOperation.UPDATE);

                    IndexHolder<ID, T> indexHolder = mIndexManager.getIndexHolder(clazz);
                    if (indexHolder != null) {
                        List<CacheObjectHolder<ID, T>> list = Collections.singletonList(cacheObjectHolder);
                        indexHolder.update(list);
                        addIndexHolderCopyNotification(clazz);
                    }
                }
                return null;
            }
        });
    }

    @Override
    public <ID, T> void update(final Class<T> clazz, final Collection<CacheObjectHolder<ID, T>> cacheObjectHolders) {
        withWriteLock(new Callable<Void>() {
            @Override
            public Void call() {
                Map<ID, T> cache = DoubledObjectCache.this.<T, ID> getTypeCache(clazz);
                boolean isChanged = false;
                for (CacheObjectHolder<ID, T> cacheObjectHolder : cacheObjectHolders) {
                    // Only ids already cached are replaced and buffered. When at least one
                    // matches, the index holder receives the whole collection, including holders
                    // whose id was absent. For example, with holders for ids 1 and 9 and only 1
                    // cached, the map changes for 1 but the index gets both.
                    if (cache.containsKey(cacheObjectHolder.getId())) {
                        isChanged = true;
                        cache.remove(cacheObjectHolder.getId());
                        cache.put(cacheObjectHolder.getId(), cacheObjectHolder.getItem());

                        handleCacheOperation(clazz, cacheObjectHolder,
                                CacheHandler.CacheOperation.UPDATE);
                    }
                }
                IndexHolder<ID, T> indexHolder = mIndexManager.getIndexHolder(clazz);
                if (indexHolder != null && isChanged) {
                    indexHolder.update(cacheObjectHolders);
                    addIndexHolderCopyNotification(clazz);
                }
                return null;
            }
        });
    }

    private <ID, T> void handleCacheOperation(
            final Class<T> clazz,
            final CacheObjectHolder<ID, T> cacheObjectHolder,
            final CacheHandler.CacheOperation cacheOperation) {
        // Building the CacheOperationInfo is deferred until the buffer commits; it is then
        // appended to that batch's list.
        mOperationsBuffer.add(new OperationsBuffer.Operation<List<CacheOperationInfo<?, ?>>>() {
            @Override
            public void handle(List<CacheOperationInfo<?, ?>> container) {
                container.add(new CacheOperationInfo<>(
                        cacheOperation,
                        cacheObjectHolder, clazz));
            }
        });
    }

    @Override
    public <T> void clear(final Class<T> clazz) {
        withWriteLock(new Callable<Void>() {
            @Override
            public Void call() {
                getTypeCache(clazz).clear();

                IndexHolder<?, T> indexHolder = mIndexManager.getIndexHolder(clazz);
                if (indexHolder != null) {
                    indexHolder.clear();
                    addIndexHolderCopyNotification(clazz);
                }

                // Unlike put and remove, CLEAR is sent immediately; the index copy flagged above
                // waits for the next commit that has buffered operations.
                sendMessage(clazz, null, null, CacheHandler.CacheOperation.CLEAR);
                return null;
            }
        });
    }

    @Override
    public void clearAll() {
        withWriteLock(new Callable<Void>() {
            @Override
            public Void call() {
                // All maps are emptied first; then each class's index is cleared and one CLEAR
                // message is sent per known class.
                for (Class<?> clazz : mObjects.keySet()) {
                    mObjects.get(clazz).clear();
                }

                for (Class<?> clazz : mObjects.keySet()) {
                    IndexHolder<?, ?> indexHolder = mIndexManager.getIndexHolder(clazz);
                    if (indexHolder != null) {
                        indexHolder.clear();
                        addIndexHolderCopyNotification(clazz);
                    }
                    sendMessage(clazz, null, null, CacheHandler.CacheOperation.CLEAR);
                }
                return null;
            }
        });
    }

    private <T> void addIndexHolderCopyNotification(Class<T> clazz) {
        // A set ignores duplicates, so each class appears at most once per batch.
        if (!mIndexNotification.contains(clazz)) {
            mIndexNotification.add(clazz);
        }
    }

    @Override
    public void lockNotification() {
        withWriteLock(new Callable<Void>() {
            @Override
            public Void call() {
                // LOCK_NOTIFICATION is sent only when the buffer is still unlocked; a call made
                // while already locked sends nothing.
                if (mOperationsBuffer.isUnLocked()) {
                    sendMessage(
                            NON_REMOVABLE_MSG,
                            CacheHandler.CacheOperation.LOCK_NOTIFICATION);
                }
                mOperationsBuffer.lockNotification();
                return null;
            }
        });
    }

    @Override
    public void unLockNotification() {
        withWriteLock(new Callable<Void>() {
            @Override
            public Void call() {
                mOperationsBuffer.unLockNotification();
                // UNLOCK_NOTIFICATION is sent only if the buffer reports unlocked after this call.
                if (mOperationsBuffer.isUnLocked()) {
                    sendMessage(
                            NON_REMOVABLE_MSG,
                            CacheHandler.CacheOperation.UNLOCK_NOTIFICATION);
                }
                return null;
            }
        });
    }

    @Override
    public <T> int size(final Class<T> clazz) {
        return withReadLock(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return getTypeCache(clazz).size();
            }
        });
    }

    @Override
    public int sizeAll() {
        return withReadLock(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int size = 0;
                for (Map obj : mObjects.values()) {
                    size += obj.size();
                }
                return size;
            }
        });

    }

    private <T, ID> Map<ID, T> getTypeCache(Class<T> clazz) {
        // putIfAbsent on the concurrent map gives concurrent first accesses for one class the same
        // map. A fresh map is allocated on every call and thrown away when one already exists, so
        // read-locked calls such as get and size can add an empty entry.
        Map<ID, T> baseElements = Collections.synchronizedMap(new HashMap<ID, T>());
        Map<ID, T> elements = (Map<ID, T>) mObjects.putIfAbsent(clazz, baseElements);

        return elements == null ? baseElements : elements;
    }

    /**
     * Not guaranteed cancel all ui messages
     */
    public void clearAllUiMessages() {
        withWriteLock(new Callable<Void>() {
            @Override
            public Void call() {
                // Handler.removeMessages drops only queued REMOVABLE_MSG messages; a message
                // already being handled is not affected.
                mUiCacheHandler.removeMessages(REMOVABLE_MSG);
                return null;
            }
        });
    }

    private void sendMessage(int msgID, final CacheHandler.CacheOperation cacheOperation) {
        sendMessage(msgID, new CacheHandler.CacheOperationInfo(cacheOperation));
    }

    private <T, ID> void sendMessage(
            final Class<T> clazz,
            final CacheObjectHolder<ID, T> cacheObjectHolder,
            final ID newId,
            final CacheHandler.CacheOperation cacheOperation) {
        sendMessage(REMOVABLE_MSG, new CacheOperationInfo(
                cacheOperation,
                cacheObjectHolder, newId, clazz));
    }
    private void sendMessage(int key, CacheOperationInfo<?, ?> cacheOperationInfo) {
        ArrayList<CacheOperationInfo<?, ?>> sendingList = new ArrayList<>();
        sendingList.add(cacheOperationInfo);
        sendMessage(key, sendingList);
    }

    private void sendMessage(int key, ArrayList<CacheOperationInfo<?, ?>> cacheOperationsList) {
        // Each send puts an ArrayList of operations in Message.obj and the message code in what;
        // Message.obtain reuses pooled messages.
        Message message = Message.obtain();
        message.what = key;
        message.obj = cacheOperationsList;

        performSendingMessage(message);
    }

    private void performSendingMessage(Message msg) {
        // On the handler's own looper thread the message goes through
        // CacheHandler.sendMessageBlocking; from any other thread it is queued with
        // Handler.sendMessage.
        if (mUiCacheHandler.getLooper().getThread() == Thread.currentThread()) {
            mUiCacheHandler.sendMessageBlocking(msg);
        } else {
            mUiCacheHandler.sendMessage(msg);
        }
    }

    /**
     * Holds the write lock for the callable and releases it in finally; any exception, checked or
     * not, is rethrown wrapped in a RuntimeException.
     */
    private <T> T withWriteLock(Callable<T> callable) {
        mLock.writeLock().lock();
        try {
            return callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * A callable run here must not call a write-locked method, because ReentrantReadWriteLock
     * cannot upgrade a read lock to a write lock.
     */
    private <T> T withReadLock(Callable<T> callable) {
        mLock.readLock().lock();
        try {
            return callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Not static: at commit it reads the enclosing cache's index notifications and index manager.
     */
    class CacheOperationsBuffer extends OperationsBuffer<List<CacheHandler.CacheOperationInfo<?, ?>>> {

        private CacheOperationsBuffer() {}

        @Override
        protected void commitOperations(List<Operation<List<CacheOperationInfo<?, ?>>>> operations) {
            // An empty commit sends nothing and leaves the pending index notifications in place.
            if (!operations.isEmpty()) {
                ArrayList<CacheOperationInfo<?, ?>> cacheOperationsList = new ArrayList<>();
                for (Operation<List<CacheHandler.CacheOperationInfo<?, ?>>> changeOperation : operations) {
                    changeOperation.handle(cacheOperationsList);
                }
                // Index copies come after all buffered operations and are taken at commit time, so
                // they show the index state after the whole batch.
                for (Class<?> clazz : mIndexNotification) {
                    IndexHolder<?, ?> indexHolder = mIndexManager.getIndexHolder(clazz);
                    cacheOperationsList.add(new CacheOperationInfo(
                            CacheHandler.CacheOperation.INDEX_COPY, clazz,
                            indexHolder.copy()));
                }
                mIndexNotification.clear();
                // The whole batch travels as one REMOVABLE_MSG, so clearAllUiMessages can drop it
                // before delivery.
                sendMessage(REMOVABLE_MSG, cacheOperationsList);
            }
        }
    }
}

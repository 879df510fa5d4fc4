/*
 * Routes generic get/put/remove/update calls to one typed cache per supported class, keyed by the
 * class object. All seven caches built in initCache report resource changes to one shared
 * InnerObservable. That observable queues each notification in an OperationsBuffer and, on commit,
 * merges them into three URI sets that are forwarded to the delegate. lockNotification and
 * unLockNotification run over the buffer and every cache in mirrored order, so cache notifications
 * released on unlock still land in the buffer before the buffer itself is unlocked.
 */
package ru.pelraro.mailbox.content.cache;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.AccountCache;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.SessionCache;
import ru.pelraro.mailbox.content.impl.ResourceObservable;

public class MailCache implements UpdatableIndexedObjectsCache {

    /**
     * The seven supported classes; lock, unlock, clearAll and sizeAll loop over this set and look
     * each class up in mObjects, so every entry here needs a cache put into mObjects by initCache.
     * HashSet iteration order is unspecified, so the caches are visited in no fixed order.
     */
    private static final Set<Class<?>> sClasses = new HashSet<Class<?>>() {
        private static final long serialVersionUID = -5900103594866552299L;

        {
            add(MailBoxFolder.class);
            add(MailMessage.class);
            add(MailboxProfile.class);
            add(Session.class);
            add(Filter.class);
            add(MailThread.class);
            add(MailThreadRepresentation.class);
        }
    };

    private final MailboxContext mContext;
    /**
     * Filled once from the constructor and never changed afterwards; a class without an entry
     * makes get, put, remove, size and the other lookups throw NullPointerException on the null
     * cache.
     */
    private final ConcurrentHashMap<Class<?>, Cache<?, ?>> mObjects;
    private final InnerObservable mObservable;

    public MailCache(MailboxContext context, ResourceObservable delegate) {
        mContext = context;
        mObservable = new InnerObservable(delegate);
        mObjects = new ConcurrentHashMap<>();
        initCache();
    }

    @Override
    public <T> void registerClass(Class<T> clazz) {
        // Nothing is registered here: all caches already exist, so this only rejects classes
        // outside the supported set.
        if (!sClasses.contains(clazz)) {
            throw new IllegalArgumentException("Unsupported class for mailbox cache " + clazz);
        }
    }

    private void initCache() {
        // The folders cache is built first because the message cache is given it as a dependency;
        // every cache gets the same mObservable so their notifications share one buffer.
        FoldersCache foldersCache = new FoldersCache(mContext, mObservable);
        mObjects.put(MailBoxFolder.class, foldersCache);
        mObjects.put(MailMessage.class, new MailMessageCacheMap(mContext, mObservable, foldersCache));
        mObjects.put(MailboxProfile.class, new AccountCache(mObservable));
        mObjects.put(Session.class, new SessionCache(mContext, mObservable));
        mObjects.put(Filter.class, new FiltersCache(mContext, mObservable));
        mObjects.put(MailThreadRepresentation.class, new MailThreadRepresentationCache(mContext, mObservable));
        mObjects.put(MailThread.class, new ThreadsCache(mContext, mObservable));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> T get(Class<T> clazz, ID id) {
        Cache<T, ID> cache = (Cache<T, ID>) mObjects.get(clazz);
        return cache.get(id);
    }

    @Override
    public void lockNotification() {
        // The shared buffer is locked before any cache, so nothing a cache emits while locking is
        // committed early.
        mObservable.mBuffer.lockNotification();
        for (Class<?> clazz : sClasses) {
            Cache<?, ?> cache = mObjects.get(clazz);
            cache.lockNotification();
        }
    }

    @Override
    public void unLockNotification() {
        // Caches are unlocked before the buffer, so anything they emit on unlocking is queued and
        // then committed together when the buffer unlocks last.
        for (Class<?> clazz : sClasses) {
            Cache<?, ?> cache = mObjects.get(clazz);
            cache.unLockNotification();
        }
        mObservable.mBuffer.unLockNotification();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> void put(Class<T> clazz, ID id, T object) {
        Cache<T, ID> cache = (Cache<T, ID>) mObjects.get(clazz);
        cache.put(id, object);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> void remove(Class<T> clazz, ID id) {
        Cache<T, ID> cache = (Cache<T, ID>) mObjects.get(clazz);
        cache.remove(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId) {
        // Re-keys an object: if oldId maps to X, it is removed and put under newId and X is
        // returned; if oldId is absent, nothing changes and null is returned. When oldId equals
        // newId the remove-then-put leaves X in place.
        Cache<T, ID> cache = (Cache<T, ID>) mObjects.get(clazz);
        T result = cache.get(oldId);
        if (result != null) {
            cache.remove(oldId);
            cache.put(newId, result);
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void clear(Class<T> clazz) {
        Cache<?, ?> cache = mObjects.get(clazz);
        cache.clear();
    }

    @Override
    public void clearAll() {
        for (Class<?> clazz : sClasses) {
            Cache<?, ?> cache = mObjects.get(clazz);
            cache.clear();
        }
    }

    @Override
    public <T> int size(Class<T> clazz) {
        return mObjects.get(clazz).size();
    }

    @Override
    public int sizeAll() {
        // Total entry count summed over all seven caches.
        int size = 0;
        for (Class<?> clazz : sClasses) {
            Cache<?, ?> cache = mObjects.get(clazz);
            size += cache.size();
        }
        return size;
    }

    public MailMessageCacheMap getMailHeadersCache() {
        return getTypeCache(MailMessage.class);
    }

    public FoldersCache getFoldersCache() {
        return getTypeCache(MailBoxFolder.class);
    }

    public AccountCache getAccountsCache() {
        return getTypeCache(MailboxProfile.class);
    }

    public FiltersCache getFiltersCache() {
        return getTypeCache(Filter.class);
    }

    public MailThreadRepresentationCache getMailThreadRepresentationCache() {
        return getTypeCache(MailThreadRepresentation.class);
    }

    public ThreadsCache getMailThreadsCache() {
        return getTypeCache(MailThread.class);
    }

    public SessionCache getSessionsCache() {
        return getTypeCache(Session.class);
    }

    /**
     * The cast is unchecked and the caller's declared return type picks D, so asking for the wrong
     * cache type fails with ClassCastException at the call site rather than here.
     */
    private <D extends Cache<T, ?>, T> D getTypeCache(Class<T> clazz) {
        //noinspection unchecked
        return (D) mObjects.get(clazz);
    }

    @Override
    public <ID, T> void updateIndex(Class<T> clazz, @Nullable IndexHolder<ID, T> indexHolder) {
        // A null holder is ignored, and caches that are not BaseIndexedCache skip index updates
        // silently.
        if (indexHolder != null) {
            Cache<T, ?> typeCache = getTypeCache(clazz);
            if (typeCache instanceof BaseIndexedCache) {
                //noinspection unchecked
                ((BaseIndexedCache) typeCache).updateIndexes(indexHolder);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <ID, T> void update(Class<T> clazz, CacheObjectHolder<ID, T> holder) {
        ((Cache<T, ID>) mObjects.get(clazz)).update(holder.getItem());
    }

    @Override
    public <ID, T> void update(Class<T> clazz, Collection<CacheObjectHolder<ID, T>> holders) {
        // Only holder.getItem() reaches the cache; each item is updated one by one, with no
        // batching beyond what the cache itself does.
        Cache<T, ID> cache = ((Cache<T, ID>) mObjects.get(clazz));
        for (CacheObjectHolder<ID, T> holder : holders) {
            cache.update(holder.getItem());
        }
    }

    /**
     * Collects URI notifications from the caches into sets and forwards them to the delegate only
     * when the buffer commits.
     */
    static class InnerObservable extends ResourceObservable {

        /**
         * The three sets are filled only inside commitOperations and are empty again once it
         * returns.
         */
        private final Set<Uri> mChanged;

        private final Set<Uri> mInvalidated;

        private final Set<Uri> mCleanedUp;

        private final ResourceObservable mDelegate;

        private final Object mLock = new Object();

        private final OperationsBuffer<InnerObservable> mBuffer
                = new OperationsBuffer<InnerObservable>() {
            @Override
            protected void commitOperations(
                    List<Operation<InnerObservable>> operations) {
                // Uses the same lock as the notify methods, so new operations cannot be added
                // while a batch is replayed; the list is copied before it is iterated.
                synchronized (mLock) {
                    List<Operation<InnerObservable>> copy = new ArrayList<>(operations);
                    for (Operation<InnerObservable> command : copy) {
                        command.handle(InnerObservable.this);
                    }
                    // Stronger events win: a URI cleaned up in this batch is dropped from the
                    // invalidated and changed sets, and an invalidated URI is dropped from
                    // changed. Example: A changed, invalidated and cleaned up gives only
                    // notifyCleanedUp(A); B changed and invalidated gives only
                    // notifyResourceInvalidated(B).
                    if (!mCleanedUp.isEmpty()) {
                        mDelegate.notifyCleanedUp(mCleanedUp.toArray(new Uri[mCleanedUp.size()]));
                        mChanged.removeAll(mCleanedUp);
                        mInvalidated.removeAll(mCleanedUp);
                        mCleanedUp.clear();
                    }
                    if (!mInvalidated.isEmpty()) {
                        mDelegate.notifyResourceInvalidated(mInvalidated.toArray(new Uri[mInvalidated.size()]));
                        mChanged.removeAll(mInvalidated);
                        mInvalidated.clear();
                    }
                    if (!mChanged.isEmpty()) {
                        mDelegate.notifyResourceChanged(mChanged.toArray(new Uri[mChanged.size()]));
                        mChanged.clear();
                    }
                }
            }
        };

        /**
         * Built only by MailCache with the delegate that finally receives the merged
         * notifications.
         */
        private InnerObservable(ResourceObservable delegate) {
            mDelegate = delegate;
            mChanged = new HashSet<>();
            mInvalidated = new HashSet<>();
            mCleanedUp = new HashSet<>();
        }

        @Override
        public void notifyResourceChanged(final Uri... uri) {
            synchronized (mLock) {
                // Nothing reaches the delegate here; the operation adds the URIs to mChanged only
                // when the buffer commits, and it keeps the varargs array it was given.
                mBuffer.add(new OperationsBuffer.Operation<InnerObservable>() {
                    @Override
                    public void handle(InnerObservable resource) {
                        Collections.addAll(mChanged, uri);
                    }
                });
            }
        }

        @Override
        public void notifyResourceInvalidated(final Uri... uri) {
            synchronized (mLock) {
                // Queued the same way as changes; at commit these URIs take precedence over
                // changed ones.
                mBuffer.add(new OperationsBuffer.Operation<InnerObservable>() {
                    @Override
                    public void handle(InnerObservable resource) {
                        Collections.addAll(mInvalidated, uri);
                    }
                });
            }
        }

        @Override
        public void notifyCleanedUp(final Uri... uri) {
            synchronized (mLock) {
                // Queued like the other two; at commit cleaned-up URIs override both invalidated
                // and changed.
                mBuffer.add(new OperationsBuffer.Operation<InnerObservable>() {
                    @Override
                    public void handle(InnerObservable resource) {
                        Collections.addAll(mCleanedUp, uri);
                    }
                });
            }
        }
    }
}

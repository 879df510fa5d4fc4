/*
 * Keeps MailThreadRepresentation objects in a concurrent map keyed by integer id, while the nested
 * index holder groups the same objects by folder id and by account name so they can be selected by
 * those fields. Reads, size and clear go straight to the map. After a change, notifyChanged
 * announces a content Uri built from the current profile's login. The index holder indexes an
 * object only when it has both a mail thread and a last message id, and copy() gives a new holder
 * with copies of both indexes.
 */
package ru.pelraro.mailbox.content.cache;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

public class MailThreadRepresentationCache extends BaseIndexedCache<MailThreadRepresentation, Integer> {

    /**
     * ConcurrentHashMap lets several threads read and write without outside locking, but it throws
     * NullPointerException on a null key or value, so every stored representation needs a non-null
     * id.
     */
    private Map<Integer, MailThreadRepresentation> mMailThreadRepresentationMap = new ConcurrentHashMap<>();

    public MailThreadRepresentationCache(MailboxContext context, ResourceObservable resourceObservable) {
        super(context, resourceObservable, new MailThreadRepresentationIndexHolder());
    }

    @Override
    public void putInternal(Integer key, MailThreadRepresentation object) {
        mMailThreadRepresentationMap.put(key, object);
    }

    @Override
    public MailThreadRepresentation get(Integer key) {
        return mMailThreadRepresentationMap.get(key);
    }

    @Override
    public void removeInternal(Integer key) {
        mMailThreadRepresentationMap.remove(key);
    }

    @Override
    public void clear() {
        mMailThreadRepresentationMap.clear();
    }

    @Override
    public int size() {
        return mMailThreadRepresentationMap.size();
    }

    @Override
    public void updateInternal(MailThreadRepresentation object) {
        // The entry is keyed by getId(), while the index holder's evaluate() uses
        // getGeneratedId(). Removing first and then putting leaves exactly one map entry for that
        // id.
        removeInternal(object.getId());
        putInternal(object.getId(), object);
    }

    @Override
    protected void notifyChanged() {
        // The builder builds the Uri only when getUri() is called, so the login is read from the
        // context's profile at that moment.
        notifyResourceChanged(new SimpleCacheImpl.UriBuilder() {
            @Override
            public Uri getUri() {
                return MailThreadRepresentation.getContentUri(MailThreadRepresentationCache.this.getContext()
                        .getProfile().getLogin());
            }
        });
    }

    @LogConfig(logLevel = Level.D, logTag = "MailThreadRepresentationIndexHolder")
    public static class MailThreadRepresentationIndexHolder extends BaseIndexHolder<Integer, MailThreadRepresentation> {

        /**
         * The copy constructor skips initIndexMap and fills the two fields from the source
         * holder's indexes through copy(), so the new holder does not share index objects with the
         * source.
         */
        private MailThreadRepresentationIndexHolder(MailThreadRepresentationIndexHolder holder) {
            getIndexMap().put(CacheIndexField.FOLDER, holder.getIndex(CacheIndexField.FOLDER).copy());
            getIndexMap().put(CacheIndexField.ACCOUNT, holder.getIndex(CacheIndexField.ACCOUNT).copy());
        }

        public MailThreadRepresentationIndexHolder() {
            initIndexMap();
        }

        private void initIndexMap() {
            getIndexMap().put(CacheIndexField.FOLDER, new HashMapIndex<>());
            getIndexMap().put(CacheIndexField.ACCOUNT, new HashMapIndex<>());
        }

        @Override
        public Integer evaluate(MailThreadRepresentation object) {
            return object.getGeneratedId();
        }

        @Override
        public void put(MailThreadRepresentation object) {
            addToIndex(object);
        }

        @Override
        public void update(Collection<CacheObjectHolder<Integer, MailThreadRepresentation>> holders) {
            // Ids and items are collected first so that the old entries for all those ids leave
            // both indexes before any new value is added. For example, a thread with id 7 that
            // moved from folder 1 to folder 2 is dropped by id and then indexed again under folder
            // 2 only.
            List<Integer> keySet = new ArrayList<>();
            List<MailThreadRepresentation> valueSet = new ArrayList<>();
            for (CacheObjectHolder<Integer, MailThreadRepresentation> holder : holders) {
                keySet.add(holder.getId());
                valueSet.add(holder.getItem());
            }
            removeById(keySet);
            for (MailThreadRepresentation value : valueSet) {
                addToIndex(value);
            }
        }

        @Override
        public void remove(MailThreadRepresentation object) {
            removeFromIndex(object);
        }

        @Override
        public void removeById(Collection<Integer> keySet) {
            removeFromIndexFieldById(CacheIndexField.ACCOUNT, keySet);
            removeFromIndexFieldById(CacheIndexField.FOLDER, keySet);
        }

        @Override
        public IndexHolder<Integer, MailThreadRepresentation> copy() {
            return new MailThreadRepresentationIndexHolder(this);
        }

        private void addToIndex(MailThreadRepresentation object) {
            // An object with no mail thread or no last message id never enters either index, so
            // folder or account selections will not return it.
            if (object.getMailThread() != null && object.getLastMessageId() != null) {
                addIndexedField(CacheIndexField.ACCOUNT, object.getMailThread().getAccountName(), object);
                addIndexedField(CacheIndexField.FOLDER, object.getFolderId(), object);
            }
        }

        /**
         * Objects without a mail thread were never indexed by addToIndex, so they are skipped here.
         */
        private void removeFromIndex(MailThreadRepresentation object) {
            if (object.getMailThread() != null) {
                removeFromIndexField(CacheIndexField.ACCOUNT, object.getMailThread().getAccountName(), object);
                removeFromIndexField(CacheIndexField.FOLDER, object.getFolderId(), object);
            }
        }
    }
}

/*
 * ORMLite object cache that can also take holders of objects for a type, singly or in bulk.
 */
package ru.pelraro.mailbox.content.cache;

import com.j256.ormlite.dao.ObjectCache;

import java.util.Collection;

public interface UpdatableObjectsCache extends ObjectCache, NotificationLockable {

    <ID, T> void update(Class<T> type, Collection<CacheObjectHolder<ID, T>> items);

    <ID, T> void update(Class<T> type, CacheObjectHolder<ID, T> item);
}

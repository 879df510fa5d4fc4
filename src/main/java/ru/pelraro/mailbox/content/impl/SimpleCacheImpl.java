/*
 * HashMap-backed cache keyed by ID. put, get, remove, clear and size act directly on the map,
 * while update and the notification lock methods do nothing. getElements filters the stored values
 * and returns them sorted by their natural order. Change and invalidation notices go to the
 * ResourceObservable; the UriBuilder variants send nothing while the mailbox context has no
 * profile.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.cache.Cache;

/**
 * Простая реализация кеша на HashMap, без проверок доступа к протухшим элементам и без синхронизации
 */
public class SimpleCacheImpl<T extends Comparable<T>, ID> implements Cache<T, ID> {

    private final MailboxContext mContext;

    private final ResourceObservable mResourceObservable;

    public static interface SelectCondition<T> {
        boolean suits(T item);
    }

    public static interface UriBuilder {
        Uri getUri();
    }

    /**
     * Backing map; one value per ID, so a second put with the same ID replaces the earlier value.
     */
    private Map<ID, T> mItems;

    public SimpleCacheImpl(MailboxContext mailboxContext, ResourceObservable resourceObservable) {
        mResourceObservable = resourceObservable;
        mContext = mailboxContext;
        mItems = new HashMap<ID, T>();
    }

    private ResourceObservable getResourceObservable() {
        return mResourceObservable;
    }

    @Override
    public void put(ID id, T other) {
        mItems.put(id, other);
    }

    @Override
    public T get(ID id) {
        return mItems.get(id);
    }

    @Override
    public void remove(ID id) {
        mItems.remove(id);
    }

    @Override
    public void update(T other) {
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public void lockNotification() {
    }

    @Override
    public void unLockNotification() {
    }

    public Map<ID, T> getItems() {
        // Returns the live map, so changes made through it change the cache itself.
        return mItems;
    }

    /**
     * Builds a new list of the values accepted by the condition; an empty cache or no match gives
     * an empty list.
     */
    public List<T> getElements(SelectCondition<T> condition) {
        List<T> result = new ArrayList<T>();
        for (Map.Entry<ID, T> entry : mItems.entrySet()) {
            T item = entry.getValue();
            if (condition.suits(item)) {
                result.add(item);
            }
        }
        // Map iteration order is arbitrary, so the sort by T's compareTo is what makes the result
        // order stable.
        Collections.sort(result);
        return result;
    }

    public void notifyResourceChanged(UriBuilder uriBuilder) {
        // With no profile the URI is never built and nothing is sent; the Uri overloads below skip
        // this check.
        if (mContext.getProfile() != null) {
            notifyResourceChanged(uriBuilder.getUri());
        }
    }

    public void notifyResourceInvalidated(UriBuilder uriBuilder) {
        if (mContext.getProfile() != null) {
            notifyResourceInvalidated(uriBuilder.getUri());
        }
    }


    public void notifyResourceChanged(Uri uri) {
        getResourceObservable().notifyResourceChanged(uri);
    }

    public void notifyResourceInvalidated(Uri uri) {
        getResourceObservable().notifyResourceInvalidated(uri);
    }

    public MailboxContext getContext() {
        return mContext;
    }
}

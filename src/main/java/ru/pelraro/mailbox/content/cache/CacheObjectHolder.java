/*
 * Fixed pair of an id and its item; the cache passes it with a null item for removals.
 */
package ru.pelraro.mailbox.content.cache;

public class CacheObjectHolder<ID, T> {
    private final ID mId;
    private final T mItem;

    public CacheObjectHolder(ID id, T item) {
        mId = id;
        mItem = item;
    }

    public ID getId() {
        return mId;
    }

    public T getItem() {
        return mItem;
    }

}

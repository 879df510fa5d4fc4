/*
 * Set of indexes for one element type. It is kept in step through put, remove, update and
 * removeById, and is copyable as a whole.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Collection;

public interface IndexHolder<ROW_ID, V> extends Copyable<IndexHolder<ROW_ID, V>> {
    void clear();

    <T> Index<T, V> getIndex(IndexField<T, ?> field);

    boolean hasIndex();

    void put(V element);

    void remove(V element);

    void update(Collection<CacheObjectHolder<ROW_ID, V>> elements);

    void removeById(Collection<ROW_ID> elements);
}

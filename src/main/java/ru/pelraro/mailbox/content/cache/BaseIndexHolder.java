/*
 * Keeps a map from IndexField to Index and offers typed helpers to add or remove a row under one
 * key of a field, or to purge rows by id from every list of a field's index. Subclasses fill the
 * map and decide how whole items are put, removed, copied and updated. They also act as the
 * SortedUniqueList.Evaluator that removeById uses to match rows to ids.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseIndexHolder<ROW_ID, V extends Comparable<V>>
        implements IndexHolder<ROW_ID, V>,
        SortedUniqueList.Evaluator<ROW_ID, V> {
    /**
     * One Index per indexed field; hasIndex becomes true as soon as any entry exists.
     */
    private Map<IndexField, Index<?, V>> mIndexMap = new HashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> Index<T, V> getIndex(IndexField<T, ?> column) {
        return (Index<T, V>) mIndexMap.get(column);
    }

    /**
     * Empties each Index but keeps its map entry, so hasIndex still returns true after clear.
     */
    @Override
    public void clear() {
        for (Map.Entry<IndexField, Index<?, V>> item : mIndexMap.entrySet()) {
            item.getValue().clear();
        }
    }

    @Override
    public boolean hasIndex() {
        return !mIndexMap.isEmpty();
    }

    /**
     * Null keys are not indexed, so a row with no value for the field is absent from that index.
     */
    public <T> void addIndexedField(IndexField<T, ?> column, T key, V value) {
        Index<T, V> index = getIndex(column);
        if (key != null) {
            index.put(key, value);
        }
    }

    public <T> void removeFromIndexField(IndexField<T, ?> column, T key, V value) {
        Index<T, V> index = getIndex(column);
        if (key != null) {
            index.remove(key, value);
        }
    }

    public <T> void removeFromIndexFieldById(IndexField<T, ?> column, ROW_ID id) {
        removeFromIndexFieldById(column, Collections.singletonList(id));
    }

    /**
     * Walks every list in the field's index, because the keys the rows with these ids sit under
     * are not known. Lists left empty are removed through the iterator, so no key keeps an empty
     * list. Each value must be a SortedUniqueList.
     */
    public <T> void removeFromIndexFieldById(IndexField<T, ?> column, Collection<ROW_ID> ids) {
        Index<T, V> index = getIndex(column);
        Iterator<? extends List<V>> iterator = index.values().iterator();
        while (iterator.hasNext()) {
            SortedUniqueList<V> list = (SortedUniqueList<V>) iterator.next();
            if (list != null) {
                list.removeById(ids, this);
                if (list.isEmpty()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect this holder.
     */
    public Map<IndexField, Index<?, V>> getIndexMap() {
        return mIndexMap;
    }

    @Override
    public abstract void put(V item);

    @Override
    public abstract void remove(V item);

    @Override
    public abstract IndexHolder<ROW_ID, V> copy();

    @Override
    public abstract void update(Collection<CacheObjectHolder<ROW_ID, V>> items);
}

/*
 * Multi-map index from a key to a SortedUniqueList of values, held in a ConcurrentHashMap. put
 * creates a bucket on first use and remove drops a bucket once it is empty, so every key present
 * holds at least one value. select wraps a single bucket as a collection, so one-key and multi-key
 * lookups share a shape. copy builds a new map with new lists.
 */
package ru.pelraro.mailbox.content.cache;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HashMapIndex<K, V extends Comparable<V>> implements Index<K, V> {

    private Map<K, SortedUniqueList<V>> mMap = new ConcurrentHashMap<>();

    public HashMapIndex() {

    }

    /**
     * Gives the copy its own map and a new SortedUniqueList per key, built from the source bucket.
     * The value objects themselves are the same instances.
     */
    private HashMapIndex(Map<K, SortedUniqueList<V>> map) {
        for (Map.Entry<K, SortedUniqueList<V>> entry: map.entrySet()) {
            mMap.put(entry.getKey(), new SortedUniqueList<>(entry.getValue()));
        }
    }

    @Override
    public V put(K key, V value) {
        SortedUniqueList<V> list = mMap.get(key);
        if (list == null) {
            list = new SortedUniqueList<>();
            mMap.put(key, list);
        }
        list.add(value);
        // Returns the argument itself, whether or not the list added it.
        return value;
    }

    @Nullable
    @Override
    public SortedUniqueList<V> get(K key) {
        return mMap.get(key);
    }

    @Override
    public void remove(K key, V value) {
        SortedUniqueList<V> list = mMap.get(key);
        if (list != null) {
            list.remove(value);
            if (list.isEmpty()) {
                mMap.remove(key);
            }
        }
    }

    @Override
    public Set<K> keySet() {
        return mMap.keySet();
    }

    @Override
    public Collection<SortedUniqueList<V>> values() {
        return mMap.values();
    }

    @Override
    public int size() {
        // Counts keys, not values: one key holding three values gives 1.
        return mMap.size();
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    @Override
    public Collection<SortedUniqueList<V>> select(K key) {
        SortedUniqueList<V> list = get(key);
        return list == null ? Collections.<SortedUniqueList<V>>emptyList() : Collections.singletonList(list);
    }

    @Override
    public Index<K, V> copy() {
        return new HashMapIndex<>(mMap);
    }
}

/*
 * Contract for a copyable index from a key to a list of values. select returns the lists that a
 * selector key picks out.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface Index<K, V> extends Copyable<Index<K, V>> {
    V put(K key, V value);

    List<V> get(K key);

    void remove(K key, V value);

    Set<K> keySet();

    Collection<? extends List<V>> values();

    int size();

    void clear();

    Collection<? extends List<V>> select(K selector);
}

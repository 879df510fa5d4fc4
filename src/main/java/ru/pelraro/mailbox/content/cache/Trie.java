/*
 * Contract for a string-keyed map of values, with a key set and a select query by key.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.Set;

public interface Trie<V> {
    void put(String key, V val);

    V get(String key);

    void remove(String key);

    boolean contains(String key);

    boolean isEmpty();

    int size();

    void clear();

    Set<String> keySet();

    Collection<V> select(String key);
}

/*
 * Registry that maps an element class to its IndexHolder in a ConcurrentHashMap. Registering a
 * class again replaces its previous holder.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.Identifier;

public class IndexManager {

    private Map<Class<?>, IndexHolder> mIndexHolderMap = new ConcurrentHashMap<>();

    public <T, ID> void register(Class<T> clazz, IndexHolder<ID, T> indexHolder) {
        mIndexHolderMap.put(clazz, indexHolder);
    }

    public <T, ID> void unregister(Class<T> clazz) {
        mIndexHolderMap.remove(clazz);
    }

    public <T> IndexHolder getIndexHolder(Class<T> clazz) {
        return mIndexHolderMap.get(clazz);
    }

    /**
     * The class must be registered first: a missing holder comes back null, and the call on it
     * throws NullPointerException.
     */
    public <ID extends Comparable<ID>, T extends Identifier<ID>> void put(Class<T> clazz, T element) {
        IndexHolder<ID, T> indexHolder = mIndexHolderMap.get(clazz);
        indexHolder.put(element);
    }

}

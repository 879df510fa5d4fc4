/*
 * Maps comparable keys to sorted value lists so that a lookup returns every value put with a key
 * greater than or equal to the requested one. Each stored key holds the values whose key is at or
 * above it, so lists shrink toward higher keys and the first node holds every value. put keeps
 * this by adding the value to each node from the lowest key up to its own, creating a node when
 * needed. get resolves an absent key to the next higher node. remove strips a value from every
 * node and then drops nodes that are empty or equal their successor.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class EqualsAndGreaterIndex<K extends Comparable<K>, V extends Comparable<V>> implements Index<K, V> {

    /**
     * Invariant: the list at key k holds the values put with a key >= k.
     */
    private final TreeMap<K, SortedUniqueList<V>> mNodeMap;

    public EqualsAndGreaterIndex() {
        mNodeMap = new TreeMap<>();
    }

    /**
     * Used by copy: builds a new TreeMap and wraps each list in a new SortedUniqueList.
     */
    private EqualsAndGreaterIndex(Map<K, SortedUniqueList<V>> nodeMap) {
        mNodeMap = new TreeMap<>();
        for(Map.Entry<K, SortedUniqueList<V>> entry : nodeMap.entrySet()) {
            mNodeMap.put(entry.getKey(), new SortedUniqueList<>(entry.getValue()));
        }
    }

    @Override
    public V put(K keyIndex, V value) {
        // Trace: put(5,a) gives {5:a}; put(3,b) is below the minimum, so 3 gets a copy of 5's list
        // plus b, giving {3:a,b; 5:a}; put(8,c) is above the maximum, so 8 starts empty and c is
        // added to every node, giving {3:a,b,c; 5:a,c; 8:c}.
        if (mNodeMap.get(keyIndex) == null) {
            if (mNodeMap.isEmpty()) {
                putFirstValue(keyIndex, value);
            } else {
                if (getMinKey().compareTo(keyIndex) > 0) {
                    putBeforeMin(keyIndex, value);
                } else {
                    if (getMaxKey().compareTo(keyIndex) < 0) {
                        putAfterMax(keyIndex, value);
                    } else {
                        // A key strictly between min and max first copies the next higher node's
                        // list, which already holds every value with a greater key; the value is
                        // then added from the minimum up to this key. For example, put(4,d) on the
                        // map above gives 4 the list a,c,d, and 3 also gains d.
                        putNotExistingKey(keyIndex);
                        putInInterval(getMinKey(), keyIndex, value);
                    }
                }
            }
        } else {
            // Existing key: the value goes into that node and every lower one.
            putInInterval(getMinKey(), keyIndex, value);
        }
        return value;
    }

    private void putFirstValue(K keyIndex, V value) {
        SortedUniqueList<V> list = new SortedUniqueList<>();
        list.add(value);
        mNodeMap.put(keyIndex, list);
    }

    private void putBeforeMin(K keyIndex, V value) {
        // The current first node holds every value, so its copy plus the new value is correct for
        // the new lowest key.
        SortedUniqueList<V> newList = new SortedUniqueList<>(mNodeMap.firstEntry().getValue());
        newList.add(value);
        mNodeMap.put(keyIndex, newList);
    }

    private void putAfterMax(K keyIndex, V value) {
        mNodeMap.put(keyIndex, new SortedUniqueList<V>());
        putInInterval(getMinKey(), getMaxKey(), value);
    }

    private void putInInterval(K from, K to, V value) {
        // Keys are gathered so that subList can span from..to, and the +1 makes to inclusive; both
        // keys must already be nodes, or indexOf returns -1 and subList throws.
        SortedUniqueList<K> list = new SortedUniqueList<>();
        for (K k : mNodeMap.keySet()) {
            list.add(k);
        }
        for (K k : list.subList(list.indexOf(from), list.indexOf(to) + 1)) {
            mNodeMap.get(k).add(value);
        }
    }

    private void putNotExistingKey(K keyIndex) {
        // higherEntry is non-null here because the caller only gets here with a key below the
        // current maximum.
        SortedUniqueList<V> list = mNodeMap.higherEntry(keyIndex).getValue();
        SortedUniqueList<V> newList = new SortedUniqueList<>(list);
        mNodeMap.put(keyIndex, newList);
    }

    @Override
    public SortedUniqueList<V> get(K keyIndex) {
        SortedUniqueList<V> sortedUniqueList;
        // Keys above the maximum match nothing and get a new empty list; keys at or below the
        // minimum get the first node, which holds all values. Other results are the live lists
        // stored in the index.
        if (mNodeMap.size() == 0 || (keyIndex.compareTo(getMaxKey()) > 0)) {
            sortedUniqueList = new SortedUniqueList<>();
        } else {
            if (getMinKey().compareTo(keyIndex) >= 0) {
                sortedUniqueList = mNodeMap.firstEntry().getValue();
            } else {
                sortedUniqueList = mNodeMap.get(keyIndex);
                if (sortedUniqueList == null) {
                    // An absent key inside the range resolves to the next higher node, since no
                    // value was put with a key between them; for example, get(4) on {3,5,8}
                    // returns 5's list.
                    sortedUniqueList = mNodeMap.higherEntry(keyIndex).getValue();
                }
            }
        }
        return sortedUniqueList;
    }

    @Override
    public void remove(K keyIndex, V value) {
        // keyIndex is not used: the value is removed from every node, whatever key it was put
        // with.
        for (Map.Entry<K, SortedUniqueList<V>> entry : mNodeMap.entrySet()) {
            entry.getValue().remove(value);
        }
        checkEmptyValuesInBegin();
    }

    private void checkEmptyValuesInBegin() {
        ArrayList<K> keyList = new ArrayList<>();
        keyList.addAll(mNodeMap.keySet());
        for (int i = 0; i < keyList.size(); i++) {
            K curKey = keyList.get(i);
            SortedUniqueList<V> list = mNodeMap.get(curKey);
            // A node whose list equals the next node's list is redundant, because a lookup would
            // get the same values from that next node; nodes with empty lists are dropped as well.
            boolean nextValueIsEqual = i != keyList.size()-1 && list.equals(mNodeMap.get(keyList.get(i+1)));
            if (list.size() == 0  || nextValueIsEqual) {
                mNodeMap.remove(curKey);
            }
        }
    }

    @Override
    public Set<K> keySet() {
        // Live view of the TreeMap's keys; later changes to the index show through it.
        return mNodeMap.keySet();
    }

    @Override
    public Collection<? extends List<V>> values() {
        return mNodeMap.values();
    }

    @Override
    public int size() {
        return mNodeMap.size();
    }

    @Override
    public void clear() {
        mNodeMap.clear();
    }

    @Override
    public EqualsAndGreaterIndex<K, V> copy() {
        // The copy gets its own TreeMap, so adding or removing keys in one index does not change
        // the other's key set.
        Map<K, SortedUniqueList<V>> map = getNodeMap();
        return new EqualsAndGreaterIndex<K, V>(map);
    }

    @Override
    public Collection<? extends List<V>> select(K param) {
        // Wraps the list for param as the single element of the result.
        SortedUniqueList<V> sortedUniqueList = get(param);
        return sortedUniqueList == null ? Collections.<SortedUniqueList<V>>emptyList() : Collections.singletonList(sortedUniqueList);
    }

    protected Map<K, SortedUniqueList<V>> getNodeMap() {
        return mNodeMap;
    }

    private K getMinKey() {
        return mNodeMap.firstKey();
    }

    private K getMaxKey() {
        return mNodeMap.lastKey();
    }
}

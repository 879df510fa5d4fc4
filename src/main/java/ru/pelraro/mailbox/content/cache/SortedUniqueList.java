/*
 * Keeps elements in ascending natural order with no nulls or duplicates by inserting each one at
 * its binary-search insertion point, which lets contains and remove use binary search too. The
 * collection constructor, addAll and copy all route elements through add(T). Positional add and
 * set go straight to ArrayList, so the order holds only while elements arrive through add(T).
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class SortedUniqueList<T extends Comparable<T>> extends ArrayList<T> implements Copyable<SortedUniqueList<T>> {

    public SortedUniqueList() {
    }

    public SortedUniqueList(Collection<T> list) {
        for (T t : list) {
            add(t);
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        for (T t : collection) {
            add(t);
        }
        // Returns true even when every element was null or already present.
        return true;
    }

    @Override
    public boolean add(T object) {
        if (object == null) {
            return false;
        }
        // When absent, binarySearch returns minus the insertion point minus one, so ~index
        // recovers it: in [2, 5], adding 3 gives -2, and ~(-2) is 1, placing 3 between them.
        int index = Collections.binarySearch(this, object);
        if (index < 0) {
            super.add(~index, object);
            return true;
        }
        return false;
    }

    @Override
    public void add(int index, T element) {
        super.add(index, element);
    }

    @Override
    public T set(int index, T element) {
        return super.set(index, element);
    }

    @Override
    public boolean contains(Object object) {
        return object != null && Collections.binarySearch(this, (T) object) >= 0;
    }


    interface Evaluator<K, T> {
        K evaluate(T t);
    }

    /**
     * Scans every element, removes each one whose evaluated key is in elements through the
     * iterator so the scan stays valid, and reports whether anything was removed.
     */
    public <K> boolean removeById(Collection<K> elements, Evaluator<K, T> evaluator) {
        Iterator<T> iter = iterator();
        boolean res = false;
        while (iter.hasNext()) {
            if (elements.contains(evaluator.evaluate(iter.next()))) {
                iter.remove();
                res = true;
            }
        }
        return res;
    }

    @Override
    public boolean remove(Object object) {
        if (object != null) {
            int index = Collections.binarySearch(this, (T) object);
            if (index >= 0) {
                super.remove(index);
                return true;
            }
        }
        return false;
    }

    @Override
    public SortedUniqueList<T> copy() {
        return new SortedUniqueList<>(this);
    }
}

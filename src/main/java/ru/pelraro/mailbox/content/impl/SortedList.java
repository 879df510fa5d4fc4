/*
 * ArrayList that keeps ascending order by inserting each added element at the position a binary
 * search finds for it.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class SortedList<T extends Comparable<T>> extends ArrayList<T> {

    private static final long serialVersionUID = 405357415340020344L;


    public SortedList(Collection<? extends T> collection)  {
        // Copies the collection in its given order without sorting, so binary search stays correct
        // only if the input was already sorted.
        super(collection);
    }

    public SortedList() {
    }

    @Override
    public boolean add(T t) {
        int index = binarySearch(t);
        if (index < 0) {
            // A negative result encodes the insertion point as -(point) - 1, and ~index recovers
            // it; for example -3 becomes 2. When an equal element is found, the new one goes in at
            // that element's index.
            index = ~index;
        }
        super.add(index, t);
        return true;
    }

    @Override
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }

    public int binarySearch(T subject) {
        if (!isEmpty() && get(size() - 1).compareTo(subject) < 0) {
            // subject is greater than the last element: insertion point is the end
            return -size() - 1;
        }
        return Collections.binarySearch(this, subject);
    }

}

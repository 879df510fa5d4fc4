/*
 * Index selector for a key range set by setFromTo. It takes the rows filed under from and drops
 * any that are also filed under to. When both keys are equal, it returns the rows under from
 * unchanged.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class Between<K extends Comparable<K>> implements IndexSelector<K> {
    private K from;
    private K to;

    public void setFromTo(K from, K to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public <T> Collection<? extends List<T>> select(Index<K, T> index) {
        List<T> fromList = index.get(from);
        List<List<T>> result;

        if (to.equals(from)) {
            result = Collections.singletonList(fromList);
        } else {
            // Copies from's list first, so removeAll leaves the index's own list unchanged.
            List<T> toList = new ArrayList<>(fromList);
            toList.removeAll(index.get(to));
            result = Collections.singletonList(toList);
        }
        return result;
    }
}

/*
 * Matches a single key: setParam stores it and select returns the index's result for it; before
 * setParam, select passes null.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.List;

class Equals<K> implements IndexSelector<K> {

    private K param;

    public void setParam(K param) {
        this.param = param;
    }

    @Override
    public <T> Collection<? extends List<T>> select(Index<K, T> index) {
        return index.select(param);
    }

}

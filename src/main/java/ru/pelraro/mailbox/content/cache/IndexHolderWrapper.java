/*
 * Decorator that forwards every IndexHolder call to a wrapped holder, so a subclass can override
 * only the calls it needs to change while the rest pass straight through.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Collection;

public class IndexHolderWrapper<ID, V> implements IndexHolder<ID, V> {

    private final IndexHolder<ID, V> mWrapped;

    public IndexHolderWrapper(IndexHolder<ID, V> wrapped) {
        mWrapped = wrapped;
    }

    public final IndexHolder<ID, V> getWrapped() {
        return mWrapped;
    }

    @Override
    public void clear() {
        mWrapped.clear();
    }

    @Override
    public <T> Index<T, V> getIndex(IndexField<T, ?> field) {
        return mWrapped.getIndex(field);
    }

    @Override
    public boolean hasIndex() {
        return mWrapped.hasIndex();
    }

    @Override
    public void put(V element) {
        mWrapped.put(element);
    }

    @Override
    public void remove(V element) {
        mWrapped.remove(element);
    }

    @Override
    public void update(Collection<CacheObjectHolder<ID, V>> elements) {
        mWrapped.update(elements);
    }

    @Override
    public void removeById(Collection<ID> elements) {
        mWrapped.removeById(elements);
    }

    /**
     * Returns the wrapped holder's copy, not a new wrapper, so overrides in a subclass do not
     * carry over to the copy.
     */
    @Override
    public IndexHolder<ID, V> copy() {
        return mWrapped.copy();
    }
}

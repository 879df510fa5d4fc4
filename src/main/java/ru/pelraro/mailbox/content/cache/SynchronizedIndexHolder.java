/*
 * Wraps an IndexHolder and runs each overridden operation while holding the wrapped holder's
 * monitor, so these calls exclude each other and any other code that locks that object. An Index
 * returned by getIndex is used after the lock is released.
 */
package ru.pelraro.mailbox.content.cache;

public class SynchronizedIndexHolder<ID, V> extends IndexHolderWrapper<ID, V> {

    public SynchronizedIndexHolder(IndexHolder<ID, V> holder) {
        super(holder);
    }

    @Override
    public void clear() {
        synchronized (getWrapped()) {
            super.clear();
        }
    }

    @Override
    public IndexHolder<ID, V> copy() {
        synchronized (getWrapped()) {
            return super.copy();
        }
    }

    @Override
    public <T> Index<T, V> getIndex(IndexField<T, ?> indexName) {
        synchronized (getWrapped()) {
            return super.getIndex(indexName);
        }
    }

    @Override
    public boolean hasIndex() {
        synchronized (getWrapped()) {
            return super.hasIndex();
        }
    }

    @Override
    public void put(V value) {
        synchronized (getWrapped()) {
            super.put(value);
        }
    }

    @Override
    public void remove(V value) {
        synchronized (getWrapped()) {
            super.remove(value);
        }
    }
}

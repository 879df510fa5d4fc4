/*
 * Keeps the Detachable callbacks of one host, attaching them to the host and releasing them again,
 * and carries them across a Bundle save and restore. attach first merges any callbacks restored
 * from savedInstanceState, then calls onAttach on each entry. detach calls onDetach on each entry
 * and drops those added with singleDetach. Entries are compared only by their Detachable's equals,
 * so adding one that is already present is ignored. acceptVisitor passes a visitor on to each
 * entry that can take it.
 */
package ru.pelraro.mailbox.content;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DetachableWatcher")
public class DetachableWatcher<T> implements AccessStateVisitorAcceptor {

    /**
     * Key under which save stores the list and attach looks for it; both must use the same value.
     */
    private final String EXTRA_CALLBACKS = "access_callback";
    private final List<DetachableEntry<T>> mCallbacks = new ArrayList<>();

    public void attach(T host, Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            // Restored callbacks go through add, so ones already registered are not duplicated.
            // They come back with singleDetach false whatever flag they had before.
            handleBundle(savedInstanceState);
        }
        for (DetachableEntry<T> entry : mCallbacks) {
            entry.getDetachable().onAttach(host);
        }
    }

    private void handleBundle(Bundle savedInstanceState) {
        // Null when the Bundle holds nothing under the key, in which case nothing is restored.
        DetachableHolder<T> holder = (DetachableHolder<T>) savedInstanceState.getSerializable(EXTRA_CALLBACKS);
        if (holder != null) {
            for (DetachableEntry<T> callback : holder.mDetachables) {
                add(callback.getDetachable());
            }
        }
    }

    public void save(Bundle outState) {
        for (DetachableEntry<T> callbackHolder : mCallbacks) {
        }
        // The holder wraps the live mCallbacks list itself, not a copy.
        outState.putSerializable(EXTRA_CALLBACKS, new DetachableHolder<T>(mCallbacks));
    }

    public void detach() {
        // An explicit iterator lets single-detach entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<DetachableEntry<T>> it = mCallbacks.iterator();
        while (it.hasNext()) {
            DetachableEntry<T> entry = it.next();
            // onDetach runs for every entry, including those removed just after.
            entry.getDetachable().onDetach();
            if (entry.isSingleDetach()) {
                it.remove();
            }
        }
    }

    public void add(Detachable<T> detachable) {
        add(detachable, false);
    }

    public void add(Detachable<T> detachable, boolean singleDetach) {
        DetachableEntry<T> entry = new DetachableEntry<>(detachable, singleDetach);
        // Equality ignores singleDetach, so re-adding a registered Detachable with a different
        // flag keeps the original flag.
        if (!mCallbacks.contains(entry)) {
            mCallbacks.add(entry);
        }
    }

    public void remove(Detachable<T> detachable) {
        // A temporary entry is enough to find the registered one, because equals compares only the
        // Detachable.
        mCallbacks.remove(new DetachableEntry<>(detachable));
    }

    public void clear() {
        mCallbacks.clear();
    }

    public int size() {
        return mCallbacks.size();
    }

    @Override
    public void acceptVisitor(Visitor visitor) {
        for (DetachableEntry<T> entry : mCallbacks) {
            entry.acceptVisitor(visitor);
        }
    }

    static class DetachableHolder<T> implements Serializable {
        private static final long serialVersionUID = -1169369815253089849L;
        public final Collection<DetachableEntry<T>> mDetachables;

        DetachableHolder(Collection<DetachableEntry<T>> detachables) {
            mDetachables = detachables;
        }
    }

    static class DetachableEntry<T> implements Serializable, AccessStateVisitorAcceptor {
        private static final long serialVersionUID = -4169745635089849L;
        private final Detachable<T> mDetachable;
        private final boolean mSingleDetach;

        DetachableEntry(Detachable<T> detachable, boolean singleDetach) {
            mDetachable = detachable;
            mSingleDetach = singleDetach;
        }

        DetachableEntry(Detachable<T> detachable) {
            mDetachable = detachable;
            mSingleDetach = false;
        }

        public Detachable<T> getDetachable() {
            return mDetachable;
        }

        public boolean isSingleDetach() {
            return mSingleDetach;
        }

        @Override
        public void acceptVisitor(Visitor visitor) {
            // Detachables that don't implement AccessStateVisitorAcceptor are skipped without
            // error.
            if (mDetachable instanceof AccessStateVisitorAcceptor) {
                ((AccessStateVisitorAcceptor) mDetachable).acceptVisitor(visitor);
            }
        }

        @Override
        public boolean equals(Object o) {
            // Compares the wrapped Detachables only, matching hashCode, which uses the
            // Detachable's hash.
            return o != null && o instanceof DetachableEntry ? mDetachable.equals(((DetachableEntry) o).getDetachable()) : false;
        }

        @Override
        public int hashCode() {
            return mDetachable.hashCode();
        }
    }
}

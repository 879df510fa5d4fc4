/*
 * Carries one server chunk to the code that merges it: the items, their containers, a
 * last-modified value and the counters-only flag, all set once in the constructor.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

/**
 * One page of items loaded from the server, with the containers (folders) they came with.
 * A counters-only chunk updates the containers' counters and brings no items to merge.
 */
public class ChunkResult<T, P> {

    private final List<T> mItems;
    private final Collection<P> mContainers;
    private final long mLastModified;
    private final boolean mCountersOnly;

    public ChunkResult(List<T> items, Collection<P> containers, long lastModified, boolean countersOnly) {
        // The collections are stored as passed, not copied, so later changes made by the caller
        // show through the getters.
        mItems = items;
        mContainers = containers;
        mLastModified = lastModified;
        mCountersOnly = countersOnly;
    }

    public List<T> getItems() {
        return mItems;
    }

    public Collection<P> getContainers() {
        return mContainers;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public boolean isCountersOnly() {
        return mCountersOnly;
    }
}

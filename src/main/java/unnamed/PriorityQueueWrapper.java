/*
 * A blocking queue of items whose priority can change while they are queued. Each item is wrapped
 * in a PriorityEntry, ordered first by the item's priority and then by when the wrapper was made.
 * The wrapper registers itself as the item's priority listener on insert and unregisters on the
 * removing calls. When an item reports a new priority, the item is taken out, updated and put
 * back, so the heap stays ordered. The untyped BlockingQueue methods cast their arguments to E and
 * pass them to the typed methods.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ru.pelraro.util.Priority;

public class PriorityQueueWrapper<E extends PrioritizedItem & PriorityUpdateSource<E>> implements PriorityUpdateListener<E>, BlockingQueue {
    /**
     * Holds wrappers, not raw items. The queue is unbounded, so put and offer never wait for
     * space.
     */
    private PriorityBlockingQueue<PriorityEntry<E>> queue = new PriorityBlockingQueue();

    @Override
    public boolean add(Object object) {
        return enqueue((E) object);
    }

    @Override
    public Object element() {
        return getHead();
    }

    @Override
    public boolean offer(Object object) {
        return offerItem((E) object);
    }

    @Override
    public boolean offer(Object object, long timeout, TimeUnit unit) throws InterruptedException {
        return offerWithTimeout((E) object, timeout, unit);
    }

    @Override
    public Object peek() {
        return peekItem();
    }

    @Override
    public Object poll() {
        return pollItem();
    }

    @Override
    public Object poll(long timeout, TimeUnit unit) throws InterruptedException {
        return pollWithTimeout(timeout, unit);
    }

    @Override
    public void put(Object object) throws InterruptedException {
        putItem((E) object);
    }

    @Override
    public Object remove() {
        return removeHead();
    }

    @Override
    public Object take() throws InterruptedException {
        return takeItem();
    }

    public boolean enqueue(E element) {
        ((PriorityUpdateSource) element).setPriorityUpdateListener(this);
        return this.queue.add(new PriorityEntry(element));
    }

    @Override
    public boolean addAll(Collection collection) {
        boolean changed = false;
        for (PrioritizedItem element : (Collection<PrioritizedItem>) collection) {
            ((PriorityUpdateSource) element).setPriorityUpdateListener(this);
            // Stays true once any single add succeeds.
            changed = this.queue.add(new PriorityEntry(element)) ? true : changed;
        }
        return changed;
    }

    @Override
    public void clear() {
        this.queue.clear();
    }

    public boolean offerItem(E element) {
        ((PriorityUpdateSource) element).setPriorityUpdateListener(this);
        return this.queue.offer(new PriorityEntry(element));
    }

    public E removeHead() {
        // Throws NoSuchElementException when the queue is empty, as the underlying remove does.
        E item = this.queue.remove().getItem();
        ((PriorityUpdateSource) item).removePriorityUpdateListener(this);
        return item;
    }

    public void putItem(E element) {
        ((PriorityUpdateSource) element).setPriorityUpdateListener(this);
        this.queue.put(new PriorityEntry(element));
    }

    public boolean offerWithTimeout(E element, long timeout, TimeUnit unit) throws InterruptedException {
        ((PriorityUpdateSource) element).setPriorityUpdateListener(this);
        // The timeout has no effect, because the unbounded queue accepts the entry at once.
        return this.queue.offer(new PriorityEntry(element), timeout, unit);
    }

    public E pollItem() {
        E item = null;
        PriorityEntry<E> entry = this.queue.poll();
        if (entry != null) {
            ((PriorityUpdateSource) entry.getItem()).removePriorityUpdateListener(this);
            item = entry.getItem();
        }
        return item;
    }

    public E getHead() {
        // element() throws NoSuchElementException on an empty queue, so this method throws rather
        // than returning null.
        PriorityEntry<E> entry = this.queue.element();
        return entry != null ? entry.getItem() : null;
    }

    public E peekItem() {
        PriorityEntry<E> entry = this.queue.peek();
        return entry != null ? entry.getItem() : null;
    }

    public E takeItem() throws InterruptedException {
        // Blocks until an entry is available.
        PriorityEntry<E> entry = this.queue.take();
        ((PriorityUpdateSource) entry.getItem()).removePriorityUpdateListener(this);
        return entry.getItem();
    }

    public E pollWithTimeout(long timeout, TimeUnit unit) throws InterruptedException {
        PriorityEntry<E> entry = this.queue.poll(timeout, unit);
        if (entry != null) {
            ((PriorityUpdateSource) entry.getItem()).removePriorityUpdateListener(this);
        }
        return entry != null ? entry.getItem() : null;
    }

    @Override
    public int remainingCapacity() {
        return this.queue.remainingCapacity();
    }

    @Override
    public boolean remove(Object object) {
        // A new wrapper stands in for the object. PriorityEntry equality compares the items, so
        // this removes the queued entry whose item is equal, and the listener is detached only
        // when one was found.
        boolean removed = this.queue.remove(new PriorityEntry((E) object));
        if (removed) {
            ((PriorityUpdateSource) object).removePriorityUpdateListener(this);
        }
        return removed;
    }

    @Override
    public boolean removeAll(Collection collection) {
        boolean changed = false;
        for (Object object : collection) {
            changed = remove(object) ? true : changed;
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection collection) {
        boolean changed = false;
        // The queue's iterator works over a snapshot array, so removals during this loop do not
        // disturb the iteration.
        for (Object item : this) {
            if (!collection.contains(item)) {
                changed = remove(item) ? true : changed;
            }
        }
        return changed;
    }

    @Override
    public int size() {
        return this.queue.size();
    }

    @Override
    @NonNull
    public Object[] toArray() {
        // Both toArray methods return the PriorityEntry wrappers, unlike the iterator, which
        // yields the items.
        return this.queue.toArray();
    }

    @Override
    @NonNull
    public Object[] toArray(Object[] objects) {
        return this.queue.toArray(objects);
    }

    @Override
    public boolean contains(Object object) {
        return this.queue.contains(new PriorityEntry((E) object));
    }

    @Override
    public boolean containsAll(Collection collection) {
        for (Object object : collection) {
            if (!contains(object)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return this.queue.isEmpty();
    }

    @Override
    @NonNull
    public Iterator<E> iterator() {
        // Yields the items in the heap's internal layout, not in priority order.
        return new ItemIterator(this.queue.iterator());
    }

    @Override
    public int drainTo(Collection c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection c, int maxElements) {
        // Wrappers are drained into a scratch list first, so each item can be unhooked from this
        // listener before it is handed to c. The return value is the number drained.
        Collection entries = new ArrayList();
        int result = this.queue.drainTo(entries, maxElements);
        for (PriorityEntry<E> entry : (Collection<PriorityEntry<E>>) entries) {
            ((PriorityUpdateSource) entry.getItem()).removePriorityUpdateListener(this);
            c.add(entry.getItem());
        }
        return result;
    }

    @Override
    public void onPriorityChanged(Priority priority, E item) {
        // A heap does not reorder an entry whose key changes in place, so the item is removed
        // first, which also detaches the listener, and offerItem puts it back and reattaches it.
        // The new wrapper gets a new order number, so the item goes behind other items of equal
        // priority.
        remove(item);
        item.setPriority(priority);
        offerItem(item);
    }

    static class PriorityEntry<E extends PrioritizedItem & PriorityUpdateSource<E>> implements Comparable {
        /**
         * Static and atomic, so order numbers are unique across all queues and threads.
         */
        private static AtomicLong sequence = new AtomicLong(0);
        final E item;
        // Insertion order breaks ties between distinct items of equal priority.
        final long order = sequence.getAndIncrement();

        PriorityEntry(E item) {
            this.item = item;
        }

        public E getItem() {
            return this.item;
        }

        @Override
        public int compareTo(Object o) {
            return comparePriority((PriorityEntry) o);
        }

        public int comparePriority(PriorityEntry<E> e) {
            // Lower priorities, by Priority.compareTo, come out first. A tie between two different
            // items goes to the earlier wrapper: with orders 5 and 7, the entry with 5 compares as
            // -1. An item compared with itself gives 0.
            int cmp = this.item.getPriority().compareTo(e.item.getPriority());
            if (cmp != 0 || this.item == e.item) {
                return cmp;
            }
            return this.order < e.order ? -1 : 1;
        }

        @Override
        public int hashCode() {
            return this.item != null ? this.item.hashCode() : 0;
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = true;
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            PriorityEntry that = (PriorityEntry) o;
            if (this.item != null) {
                equal = this.item.equals(that.item);
            } else if (that.item != null) {
                equal = false;
            }
            return equal;
        }
    }

    class ItemIterator implements Iterator<E> {
        private Iterator<PriorityEntry<E>> delegate;

        @Override
        public boolean hasNext() {
            return this.delegate.hasNext();
        }

        @Override
        public E next() {
            return nextItem();
        }

        public ItemIterator(Iterator<PriorityEntry<E>> delegate) {
            this.delegate = delegate;
        }

        public E nextItem() {
            E item = null;
            PriorityEntry<E> e = this.delegate.next();
            if (e != null) {
                item = e.getItem();
            }
            return item;
        }

        @Override
        public void remove() {
            // Removes the entry from the underlying queue through the delegate.
            this.delegate.remove();
        }
    }
}

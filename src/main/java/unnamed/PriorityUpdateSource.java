/*
 * Lets a listener be attached to, or detached from, priority changes of items.
 */
package unnamed;

public interface PriorityUpdateSource<E extends PrioritizedItem> {

    void setPriorityUpdateListener(PriorityUpdateListener<E> runnable);

    void removePriorityUpdateListener(PriorityUpdateListener<E> runnable);

}

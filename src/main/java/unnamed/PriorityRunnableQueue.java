/*
 * Presents a typed queue of PriorityRunnable as a raw BlockingQueue of Runnables. Every insertion
 * casts its argument to PriorityRunnable, and every other call passes straight to the wrapped
 * queue, so ordering, capacity and blocking behaviour are all those of that queue. The raw Object
 * methods forward to Runnable-typed counterparts, and iteration goes through a small iterator
 * wrapper.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.pelraro.util.PriorityRunnable;

public class PriorityRunnableQueue implements BlockingQueue {

	private final BlockingQueue<PriorityRunnable> taskQueue;

	public PriorityRunnableQueue(BlockingQueue<PriorityRunnable> taskQueue){
		this.taskQueue = taskQueue;
	}

	/**
	 * An element that is not a PriorityRunnable fails here with ClassCastException before it
	 * reaches the wrapped queue.
	 */
	@Override
	public boolean add(Object o) {
		return addTask((Runnable) o);
	}

	@Override
	public Object element() {
		return headTask();
	}

	@Override
	public boolean offer(Object o) {
		return offerTask((Runnable) o);
	}

	@Override
	public boolean offer(Object o, long timeout, TimeUnit unit) throws InterruptedException {
		return offerTaskWithTimeout((Runnable) o, timeout, unit);
	}

	@Override
	public Object peek() {
		return peekTask();
	}

	@Override
	public Object poll() {
		return pollTask();
	}

	@Override
	public Object poll(long timeout, TimeUnit unit) throws InterruptedException {
		return pollTaskWithTimeout(timeout, unit);
	}

	@Override
	public void put(Object o) throws InterruptedException {
		putTask((Runnable) o);
	}

	@Override
	public Object remove() {
		return removeHead();
	}

	@Override
	public Object take() throws InterruptedException {
		return takeTask();
	}

	/**
	 * Follows the wrapped queue's add contract: a full bounded queue throws IllegalStateException
	 * instead of returning false.
	 */
	public boolean addTask(Runnable task) {
		return taskQueue.add((PriorityRunnable)task);
	}

	public void clear() {
		taskQueue.clear();
	}

	public boolean offerTask(Runnable e) {
		return taskQueue.offer((PriorityRunnable)e);
	}

	public Runnable removeHead() {
		return taskQueue.remove();
	}

	public Runnable pollTask() {
		return taskQueue.poll();
	}

	public Runnable headTask() {
		return taskQueue.element();
	}

	public Runnable peekTask() {
		return taskQueue.peek();
	}

	/**
	 * Blocks while a bounded wrapped queue is full; like every insert, it rejects other Runnable
	 * types through the cast.
	 */
	public void putTask(Runnable e) throws InterruptedException {
		taskQueue.put((PriorityRunnable) e);
	}

	public boolean offerTaskWithTimeout(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
		return taskQueue.offer((PriorityRunnable) e, timeout, unit);
	}

	public Runnable takeTask() throws InterruptedException {
		return taskQueue.take();
	}

	public Runnable pollTaskWithTimeout( long timeout, TimeUnit unit) throws InterruptedException {
		return taskQueue.poll(timeout, unit);
	}

	public int remainingCapacity() {
		return taskQueue.remainingCapacity();
	}

	@SuppressWarnings("unchecked")
	public boolean addAll(Collection collection) {
		// Returns true if any element was added. Elements go in one at a time through addTask, so
		// a failed cast or a full queue stops the loop and leaves the earlier elements in the
		// queue.
		boolean result = false;
		for (Runnable e : (Collection<Runnable>) collection) {
			boolean added = addTask(e);
			if(added) result = true;
		}
		return result;
	}

	/**
	 * Removal and query methods pass their argument through without a cast, so any object can be
	 * looked up or removed.
	 */
	public boolean remove(Object object) {
		return taskQueue.remove(object);
	}

	public boolean removeAll(Collection collection) {
		return taskQueue.removeAll(collection);
	}

	public boolean retainAll(Collection collection) {
		return taskQueue.retainAll(collection);
	}

	public int size() {
		return taskQueue.size();
	}

	@NonNull
	public Object[] toArray() {
		return taskQueue.toArray();
	}

	@NonNull
	@SuppressWarnings("unchecked")
	public Object[] toArray(Object[] array) {
		return taskQueue.toArray(array);
	}

	public boolean contains(Object object) {
		return taskQueue.contains(object);
	}

	public boolean containsAll(Collection collection) {
		return taskQueue.containsAll(collection);
	}

	public boolean isEmpty() {
		return taskQueue.isEmpty();
	}

	/**
	 * Wraps the queue's iterator so that callers get a raw Iterator; remove acts on the wrapped
	 * queue through that iterator.
	 */
	static class PriorityRunnableIterator implements Iterator {

		private final Iterator<PriorityRunnable> iterator;

		public PriorityRunnableIterator(Iterator<PriorityRunnable> iterator){
			this.iterator = iterator;
		}

		@Override
		public Object next() {
			return nextTask();
		}

		public boolean hasNext() {
			return iterator.hasNext();
		}

		public Runnable nextTask() {
			return iterator.next();
		}

		public void remove() {
			iterator.remove();
		}
	}

	@NonNull
	@SuppressWarnings("unchecked")
	public Iterator<Runnable> iterator() {
		return new PriorityRunnableIterator(taskQueue.iterator());
	}

	/**
	 * Moves elements straight into the given collection, with no cast or type check on the target.
	 */
	@SuppressWarnings("unchecked")
	public int drainTo(Collection collection) {
		return taskQueue.drainTo(collection);
	}

	@SuppressWarnings("unchecked")
	public int drainTo(Collection collection, int maxElements) {
		return taskQueue.drainTo(collection, maxElements);
	}

}

/*
 * FutureTask with a mutable priority, MEDIUM by default, and a single optional listener slot.
 * setPriority changes the value silently. update also tells the listener, so whatever holds the
 * task can move it for the new priority. Setting a listener replaces any earlier one.
 */
package ru.pelraro.mailbox.serverapi.request;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import ru.pelraro.util.Priority;
import ru.pelraro.util.PriorityRunnable;

import unnamed.PriorityUpdateListener;

public class PrioritizedFutureTask<T> extends FutureTask<T> implements PriorityRunnable {

    private Priority mPriority = Priority.MEDIUM;

    private PriorityUpdateListener<PriorityRunnable> mListener;


    public PrioritizedFutureTask(Callable<T> callable) {
        super(callable);
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    @Override
    public void setPriority(Priority new_priority) {
        mPriority = new_priority;
    }

    /**
     * The listener gets the new priority and moves the task to its place for it.
     */
    public void update(Priority new_priority) {
        Priority old_priority = this.mPriority;
        this.mPriority = new_priority;

        // With no listener, only the stored value changes and the task keeps its place.
        if (mListener != null) {
            mListener.onPriorityChanged(new_priority, this);
        }
    }

    @Override
    public void setPriorityUpdateListener(PriorityUpdateListener<PriorityRunnable> listener) {
        mListener = listener;
    }

    @Override
    public void removePriorityUpdateListener(PriorityUpdateListener<PriorityRunnable> listener) {
        // Clears the slot only when the given listener equals the current one, so a stale listener
        // cannot remove its replacement.
        if (mListener != null && mListener.equals(listener)) {
            mListener = null;
        }
    }

}

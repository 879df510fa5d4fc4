package ru.pelraro.mailbox.content.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observers are kept in a copy-on-write list. Iterating getObservers() while others register or
 * unregister does not throw, and each change copies the array.
 */
public abstract class CopyOnWriteObservable<T> {

    /**
     * The list of observers.  An observer can be in the list at most
     * once and will never be null.
     */
    private final CopyOnWriteArrayList<T> mObservers = new CopyOnWriteArrayList<T>();

    /**
     * Adds an observer to the list. The observer cannot be null and it must not already
     * be registered.
     *
     * @param observer the observer to register.
     * @throws IllegalArgumentException the observer is null.
     * @throws IllegalStateException    the observer is already registered.
     */
    public void registerObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }

        // addIfAbsent checks and adds in one step, so concurrent duplicate registration still
        // fails.
        if (!mObservers.addIfAbsent(observer)) {
            throw new IllegalStateException("Observer " + observer + " is already registered.");
        }

    }

    /**
     * Removes a previously registered observer. The observer must not be null and it
     * must already have been registered.
     *
     * @param observer the observer to unregister.
     * @throws IllegalArgumentException the observer is null.
     * @throws IllegalStateException    the observer is not yet registered.
     */
    public void unregisterObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }

        if (!mObservers.remove(observer)) {
            throw new IllegalStateException("Observer " + observer + " was not registered.");
        }
    }

    /**
     * Remove all registered observers.
     */
    public void unregisterAll() {
        mObservers.clear();
    }

    public List<T> getObservers() {
        // Returns the live list. Writes through it skip the null and duplicate checks above.
        return mObservers;
    }
}

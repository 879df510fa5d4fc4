/*
 * Both values are set once in the constructor and never changed afterwards; nothing here rejects
 * null.
 */
package unnamed;

/**
 * Two ids that belong together, e.g. an old and a new cache key.
 */
public class IdPair<T> {

    private final T mFirst;
    private final T mSecond;

    public IdPair(T first, T second) {
        mFirst = first;
        mSecond = second;
    }

    public T getFirst() {
        return mFirst;
    }

    public T getSecond() {
        return mSecond;
    }
}

/*
 * A process-wide registry that maps numbers to events. register hands out a fresh id, and get
 * finds the event again from that id, so only the int has to travel.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;

/**
 * Keeps events under a number for the life of the process, so a result intent can carry the
 * number and its receiver can find the event again (the undo of a move or spam).
 */
public class EventRegistry {

    private static EventRegistry sInstance;

    private final SparseArray<Object> mEvents = new SparseArray<Object>();
    /**
     * Ids start at 1 and are never reused. Nothing shown removes an entry, so each event stays
     * held for the registry's lifetime.
     */
    private int mNextId = 1;

    private EventRegistry() {
    }

    /**
     * The context is not used. The synchronized lazy creation makes every caller share one
     * instance.
     */
    public static synchronized EventRegistry getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventRegistry();
        }
        return sInstance;
    }

    public static EventRegistry from(Context context) {
        return getInstance(context);
    }

    public synchronized Integer register(Object event) {
        int id = mNextId++;
        mEvents.put(id, event);
        return id;
    }

    public synchronized Object get(int id) {
        // An id that was never registered gives null.
        return mEvents.get(id);
    }
}

/*
 * Holds one RequestBatch, fixed in the constructor and only read back through getRequests.
 */
package unnamed;

/**
 * A request batch that was sent off to run on its own thread.
 */
public class Batch {

    private final RequestBatch mRequests;

    public Batch(RequestBatch requests) {
        mRequests = requests;
    }

    public RequestBatch getRequests() {
        return mRequests;
    }
}

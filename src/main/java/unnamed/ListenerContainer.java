/*
 * Exposes a readiness flag and the merge event sources it holds.
 */
package unnamed;

import java.util.List;

public interface ListenerContainer<T> {
    boolean isReady();

    List<MergeEventSource<T>> getListeners();
}

/*
 * Notified with the new Priority and the item whose priority changed.
 */
package unnamed;

import ru.pelraro.util.Priority;

public interface PriorityUpdateListener<E extends PrioritizedItem> {

	void onPriorityChanged(Priority newPriority, E e);
}

/*
 * An item carrying a Priority that can be read and replaced.
 */
package unnamed;

import ru.pelraro.util.Priority;

public interface PrioritizedItem {
	void setPriority(Priority priority);
	Priority getPriority();
}

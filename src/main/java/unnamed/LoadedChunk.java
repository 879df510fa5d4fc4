/*
 * A read-only view of one page, with separate element types for the items and for their
 * containers.
 */
package unnamed;

import java.util.Collection;

/**
 * One loaded page: its items and the containers they were loaded for.
 */
public interface LoadedChunk<T, C> {

    Collection<T> getItems();

    Collection<C> getContainers();
}

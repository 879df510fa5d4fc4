/*
 * Exposes a total item count and a total size as a long.
 */
package unnamed;

public interface SelectionStats {
    int getTotalItems();

    long getTotalSize();
}

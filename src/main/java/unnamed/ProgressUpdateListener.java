/*
 * Receives progress updates as an untyped Object; the sender defines its real type.
 */
package unnamed;

public interface ProgressUpdateListener {
    void updateProgress(Object progress);
}

/*
 * Receives each progress value pushed by an observable.
 */
package unnamed;

public interface ProgressObserver<T> {
    void updateProgress(T progress);
}

/*
 * Contract for registering progress observers and pushing a progress value to them.
 */
package unnamed;

import java.util.List;

public interface ProgressObservable<T> {
    void addObserver(ProgressObserver<T> progressObserver);

    void removeObserver(ProgressObserver<T> progressObserver);

    List<ProgressObserver<T>> getObservers();

    void notifyObservers(T progress);
}

/*
 * Keeps progress observers in a copy-on-write list and passes each progress value to every
 * observer in the order they were added.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObserverList<T> implements ProgressObservable<T> {

    /**
     * Copy-on-write lets observers be added or removed during notifyObservers; the running loop
     * sees a snapshot.
     */
    private List<ProgressObserver<T>> observers = new CopyOnWriteArrayList<>();

    @Override
    public void addObserver(ProgressObserver<T> progressObserver) {
        observers.add(progressObserver);
    }

    @Override
    public void removeObserver(ProgressObserver<T> progressObserver) {
        observers.remove(progressObserver);
    }

    @Override
    public List<ProgressObserver<T>> getObservers() {
        // Returns the live list, so changes made through it affect later notifications.
        return observers;
    }

    @Override
    public void notifyObservers(T progress) {
        for (ProgressObserver<T> observer : observers) {
            observer.updateProgress(progress);
        }
    }
}

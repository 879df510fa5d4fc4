/*
 * Subclasses do the sign-in in doInBackground; AsyncTask then runs onPostExecute on the main
 * thread, which hands the result bundle, null included, to the callback given at construction.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.List;

/**
 * A sign-in task run off the main thread; its result bundle goes to the callback. Its progress
 * observers are handed to the commands the task runs.
 */
public abstract class BaseAuthTask extends AsyncTask<String, Void, Bundle> {

    private final AuthCallback callback;
    private final ObserverList<Object> observers = new ObserverList<Object>();

    public BaseAuthTask(AuthCallback callback) {
        this.callback = callback;
    }

    public List<ProgressObserver<Object>> getObservers() {
        return observers.getObservers();
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // With no callback the result is simply dropped.
        if (callback != null) {
            callback.onAuthResult(result);
        }
    }
}

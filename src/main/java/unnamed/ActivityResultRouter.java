/*
 * Holds one waiting callback per request code in a single process-wide instance. A view registers
 * for the code it started, and a screen passes on results it does not handle through
 * onActivityResult. That call takes the callback out of the map before running it, so each
 * registration is used at most once.
 */
package unnamed;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes an activity result to whoever started that request: screens hand results they do not
 * handle themselves here, and the views that started the request register for its code.
 */
public class ActivityResultRouter {

    private static final ActivityResultRouter INSTANCE = new ActivityResultRouter();

    /**
     * Guarded by this object's lock. At most one callback is kept per request code.
     */
    private final Map<Integer, Callback> mCallbacks = new HashMap<>();

    public static ActivityResultRouter getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(int requestCode, Callback callback) {
        // Registering a code that is already waiting replaces the earlier callback, which is then
        // never called.
        mCallbacks.put(requestCode, callback);
    }

    /**
     * Returns false when nobody waits for this request code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            // Removing instead of reading means a second result with the same code returns false
            // unless the code is registered again.
            callback = mCallbacks.remove(requestCode);
        }
        if (callback == null) {
            return false;
        }
        // Runs outside the lock, so the callback can register a new request without blocking on
        // this router.
        callback.onActivityResult(resultCode, data);
        return true;
    }

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }
}

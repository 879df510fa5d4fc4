/*
 * Receives either a result intent or a callback to run, and either may be null.
 */
package unnamed;

import android.content.Intent;
import android.support.annotation.Nullable;

public interface Router {
    void route(@Nullable Intent data, @Nullable Callback callback);

    interface Callback {
        void run();
    }
}

/*
 * Contract for an on/off auto-load setting: callers read its state and register a listener that is
 * told about changes.
 */
package unnamed;

import android.support.annotation.NonNull;

public interface AutoLoadPolicy {
    void addListener(@NonNull PolicyListener listener);

    void removeListener(@NonNull PolicyListener listener);

    boolean isEnabled();

    interface PolicyListener {
        void onEnabled();

        void onDisabled();
    }
}

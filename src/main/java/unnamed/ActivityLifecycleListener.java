/*
 * Lets a part of a screen save its state into a Bundle and read it back from that Bundle when its
 * activity is recreated.
 */
package unnamed;

import android.os.Bundle;

/**
 * A part of a screen that keeps its state across the recreation of its activity.
 */
public interface ActivityLifecycleListener {
    void saveState(Bundle outState);

    void restoreState(Bundle state);
}

/*
 * Declares adding and removing PreferenceManager activity-destroy listeners for the object that
 * keeps them.
 */
package unnamed;

import android.preference.PreferenceManager;

public interface ActivityDestroyListenerRegistry {

    void addActivityDestroyListener(PreferenceManager.OnActivityDestroyListener listener);

    void removeActivityDestroyListener(PreferenceManager.OnActivityDestroyListener listener);

}

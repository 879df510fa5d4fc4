/*
 * Activity lifecycle callbacks extended with foreground-listener registration and background,
 * tracked and visible-activity queries.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;

public interface LifecycleListener extends Application.ActivityLifecycleCallbacks {

	void register(ActivityLifecycleTracker.ForegroundListener foregroundListener);

	boolean isInBackground();

	boolean isTrackedActivity(Activity activity);

	boolean isVisibleActivity(Activity activity);
}

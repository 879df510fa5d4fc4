/*
 * Every LifecycleListener call takes this object's monitor before forwarding to a tracker it
 * creates and never hands out, so all access to that tracker's maps and state goes through the
 * lock. ForegroundListener and LifecycleAware notifications fired by the delegate run while the
 * lock is held.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Synchronized decorator of {@link ActivityLifecycleTracker}
 */
public class SynchronizedLifecycleTracker implements LifecycleListener {

    /**
     * Each wrapper owns its own tracker, so two wrappers keep separate state.
     */
    private final ActivityLifecycleTracker delegate = new ActivityLifecycleTracker();

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	delegate.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
	delegate.onActivityStarted(activity);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
	delegate.onActivityResumed(activity);
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
	delegate.onActivityPaused(activity);
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
	delegate.onActivityStopped(activity);
    }

    @Override
    public synchronized void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	delegate.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
	delegate.onActivityDestroyed(activity);
    }

    /**
     * A listener registered here is called with the lock held, so it must not wait on another
     * thread that needs this tracker.
     */
    @Override
    public synchronized void register(ActivityLifecycleTracker.ForegroundListener listener) {
	delegate.register(listener);
    }

    @Override
    public synchronized boolean isTrackedActivity(Activity activity) {
	return delegate.isTrackedActivity(activity);
    }

    @Override
    public synchronized boolean isVisibleActivity(Activity activity) {
	return delegate.isVisibleActivity(activity);
    }

    @Override
    public synchronized boolean isInBackground() {
	return delegate.isInBackground();
    }
}

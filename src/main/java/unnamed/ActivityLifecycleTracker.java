/*
 * Tracks each activity of the app by task from lifecycle callbacks, keeping one TaskStack per task
 * id and one ActivityRecord per live activity, and derives two signals from them. The app counts
 * as in background when each record in each stack is CREATED, and crossing that line in
 * onActivityStarted or onActivityStopped notifies the registered ForegroundListener objects. After
 * resume, pause and destroy, updateForegroundActivity compares the head of the current task stack
 * with the activity last reported and calls onLifecycleStopped and onLifecycleResumed on
 * LifecycleAware activities. A token saved in the instance state lets a recreated activity take
 * over its old record.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "LifecycleHandler", logLevel = Level.D)
public class ActivityLifecycleTracker implements LifecycleListener {
	/**
	 * Seeds the token counter and is each record's start time, so toString prints a record's
	 * allocation order: with creation at 5000, the third token is 5002 and shows as [2].
	 */
	private final long createdTimeMillis = System.currentTimeMillis();
	/**
	 * Copy-on-write, so a listener may register while notifications iterate over a snapshot.
	 */
	private final CopyOnWriteArrayList<ForegroundListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Stacks keyed by task id; a stack is created on first use by getOrCreateStack and removed
	 * once its last record is destroyed.
	 */
	private Map<Integer, TaskStack> taskStacks;
	/**
	 * Stack of the task whose activity was last resumed; before any resume, the first task seen in
	 * create or start; null again once that stack empties.
	 */
	@Nullable
	private TaskStack currentTaskStack;
	/**
	 * Next token to hand out; it grows by one per new record, so tokens within one tracker do not
	 * repeat.
	 */
	private long nextToken;
	/**
	 * Activity last given onLifecycleResumed, held weakly so it can be collected; a cleared
	 * reference counts as stopped.
	 */
	@Nullable
	private WeakReference<Activity> resumedActivityRef;

	public ActivityLifecycleTracker() {
		nextToken = createdTimeMillis;
		taskStacks = new HashMap<>();
		currentTaskStack = null;
	}

	/**
	 * Activities implementing this hear when they become, or stop being, the resumed head of the
	 * current task's stack.
	 */
	public interface LifecycleAware {
		void onLifecycleStopped();
		void onLifecycleResumed();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		logEvent(activity, "created");

		// A task seen for the first time becomes current only when no stack is current yet; a
		// later resume moves it.
		TaskStack taskStack = getOrCreateStack(activity.getTaskId());
		if (currentTaskStack == null) {
			currentTaskStack = taskStack;
		}
		// Reuses the record of a previous instance when the saved state carries its token, so
		// recreation keeps the record's position and state.
		taskStack.attachActivity(activity, savedInstanceState);
	}

	@Override
	public void onActivityStarted(final Activity activity) {
		logEvent(activity, "started");

		// Sampled before the state change: with every record CREATED, starting one makes it
		// STARTED and onForeground fires once.
		final boolean wasInBackground = isInBackground();

		final TaskStack taskStack = getOrCreateStack(activity.getTaskId());
		if (currentTaskStack == null) {
			currentTaskStack = taskStack;
		}

		// No effect for an activity that was never attached, since records are looked up by
		// identity.
		taskStack.markStarted(activity);

		if (wasInBackground && !isInBackground()) {
			notifyForeground(activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		logEvent(activity, "resumed");

		// Resume is what switches the current task, e.g. when an activity of another task comes to
		// the front.
		currentTaskStack = getOrCreateStack(activity.getTaskId());
		currentTaskStack.markResumed(activity);

		updateForegroundActivity();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		logEvent(activity, "paused");
		// Pause drops the record back to STARTED, so the following update reports this activity as
		// stopped if it was the one last resumed.
		getOrCreateStack(activity.getTaskId()).markPaused(activity);

		updateForegroundActivity();
	}

	@Override
	public void onActivityStopped(Activity activity) {
		logEvent(activity, "stopped");

		// Searches all stacks by identity rather than by task id; an untracked activity is
		// ignored.
		TaskStack taskStack = findStack(activity);
		if (taskStack != null) {
			boolean wasInBackground = isInBackground();
			// A stop during a configuration change gives RECREATING, which is not CREATED, so
			// rotating the last visible activity does not report background.
			taskStack.markStopped(activity);
			if (!wasInBackground && isInBackground()) {
				notifyBackground(activity);
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		logEvent(activity, "saved state");

		// Lets onActivityCreated of the recreated instance find this same record.
		getOrCreateStack(activity.getTaskId()).saveToken(activity, outState);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		logEvent(activity, "destroyed");

		TaskStack taskStack = findStack(activity);
		if (taskStack != null) {
			// During a configuration change the record is kept for the next instance; otherwise it
			// is removed before the foreground activity is recomputed.
			taskStack.markDestroyed(activity);
			updateForegroundActivity();

			// An empty stack is dropped, and if it was current, no task is current until the next
			// create, start or resume.
			if (taskStack.isEmpty()) {
				removeStack(taskStack);

				if (currentTaskStack == taskStack) {
					currentTaskStack = null;
				}
			}
		}
	}

	private void removeStack(TaskStack taskStack) {
		taskStacks.remove(taskStack.getTaskId());
	}

	private void logEvent(Activity activity, String message) {
	}

	private long allocateToken() {
		return nextToken++;
	}

	@Override
	public boolean isInBackground() {
		for (TaskStack stack : taskStacks.values()) {
			if (!stack.allRecordsCreated()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isVisibleActivity(Activity activity) {
		ActivityRecord record = getOrCreateStack(activity.getTaskId()).findRecord(activity);
		return record != null && record.getState() == ActivityState.RESUMED;
	}

	/**
	 * Stop is reported before resume: the last reported activity is stopped if it was collected,
	 * no task is current, or it is no longer the resumed head; then the head is reported resumed
	 * if RESUMED and different. Example: A is reported, B opens on top; A's pause leaves A STARTED
	 * so A is stopped, then B's resume reports B.
	 */
	private void updateForegroundActivity() {
		if (resumedActivityRef != null) {
			Activity stoppedActivity = resumedActivityRef.get();
			if (stoppedActivity == null ||
					currentTaskStack == null ||
					!currentTaskStack.isTopResumedActivity(stoppedActivity)) {
				notifyStopped(stoppedActivity);
				resumedActivityRef = null;
			}
		}

		if (currentTaskStack != null) {
			Activity newResumedActivity = currentTaskStack.getTopActivity();
			if ((resumedActivityRef == null || resumedActivityRef.get() != newResumedActivity) &&
					newResumedActivity != null &&
					currentTaskStack.isTopResumedActivity(newResumedActivity)) {
				notifyResumed(newResumedActivity);
				resumedActivityRef = new WeakReference<>(newResumedActivity);
			}
		}
	}

	@Override
	public boolean isTrackedActivity(Activity activity) {
		// Unlike isVisibleActivity, this requires the activity to be the head of the current
		// stack.
		return currentTaskStack != null && currentTaskStack.isTopResumedActivity(activity);
	}

	/**
	 * Creates and registers an empty stack for an unseen task id, so callers never get null.
	 */
	private TaskStack getOrCreateStack(int taskId) {
		TaskStack taskStack = taskStacks.get(taskId);
		if (taskStack == null) {
			taskStack = new TaskStack(taskId);
			taskStacks.put(taskId, taskStack);
		}
		return taskStack;
	}

	@Nullable
	private TaskStack findStack(final Activity activity) {
		// Linear search by identity; the first stack holding the activity wins.
		for (TaskStack taskStack : taskStacks.values()) {
			if (taskStack.findRecord(activity) != null) {
				return taskStack;
			}
		}
		return null;
	}

	/**
	 * Records of one task, newest at the head since records are pushed there; as an inner class it
	 * allocates tokens from the tracker.
	 */
	public class TaskStack {
		private final int taskId;
		private final LinkedList<ActivityRecord> records = new LinkedList<>();

		private TaskStack(int taskId) {
			this.taskId = taskId;
		}

		public void attachActivity(Activity activity, Bundle savedInstanceState) {
			ActivityRecord record = null;

			if (savedInstanceState != null && savedInstanceState.containsKey("extra_lifecycle_token")) {
				record = findRecordByToken(savedInstanceState.getLong("extra_lifecycle_token"));
			}

			if (record == null) {
				// A fresh record starts CREATED, so creating an activity alone leaves the app in
				// background until it starts.
				record = new ActivityRecord(allocateToken(), createdTimeMillis);
				addRecord(record);
			}

			record.setActivity(activity);
		}

		public void markStarted(Activity activity) {
			setRecordState(activity, ActivityState.STARTED);
		}

		public void markResumed(Activity activity) {
			setRecordState(activity, ActivityState.RESUMED);
		}

		public void markPaused(Activity activity) {
			setRecordState(activity, ActivityState.STARTED);
		}

		public void markStopped(Activity activity) {
			setRecordState(activity, activity.isChangingConfigurations() ?
					ActivityState.RECREATING :
					ActivityState.CREATED);
		}

		public void saveToken(Activity activity, Bundle outState) {
			ActivityRecord record = findRecord(activity);
			if (record != null) {
				outState.putLong("extra_lifecycle_token", record.getToken());
			}
		}

		public void markDestroyed(Activity activity) {
			if (!activity.isChangingConfigurations()) {
				removeRecord(activity);
			}
		}

		public boolean allRecordsCreated() {
			for (ActivityRecord record : records) {
				if (record.getState() != ActivityState.CREATED) {
					return false;
				}
			}
			return true;
		}

		public boolean isTopResumedActivity(Activity activity) {
			// peek reads the head, the newest record; an empty stack yields false.
			ActivityRecord record = records.peek();
			return record != null
					&& record.getActivity() == activity
					&& record.getState() == ActivityState.RESUMED;
		}

		private void setRecordState(Activity activity, ActivityState state) {
			ActivityRecord record = findRecord(activity);
			if (record != null) {
				record.setState(state);
			}
		}

		@Nullable
		private ActivityRecord findRecord(Activity activity) {
			for (ActivityRecord record : records) {
				if (record.getActivity() == activity) {
					return record;
				}
			}
			return null;
		}

		@Nullable
		private ActivityRecord findRecordByToken(long token) {
			for (ActivityRecord record : records) {
				if (record.getToken() == token) {
					return record;
				}
			}
			return null;
		}

		private void addRecord(ActivityRecord record) {
			records.push(record);
		}

		private void removeRecord(Activity activity) {
			Iterator<ActivityRecord> it = records.iterator();
			while (it.hasNext()) {
				ActivityRecord record = it.next();
				if (record.getActivity() == activity) {
					it.remove();
					break;
				}
			}
		}

		public boolean isEmpty() {
			return records.isEmpty();
		}

		public int getTaskId() {
			return taskId;
		}

		@Nullable
		public Activity getTopActivity() {
			ActivityRecord record = records.peek();
			return record != null ? record.getActivity() : null;
		}
	}

	/**
	 * One tracked activity: a fixed token, a weak reference to its current instance, replaced on
	 * recreation, and a state starting at CREATED.
	 */
	static class ActivityRecord {
		private final long token;
		private final long startTime;
		private WeakReference<Activity> activityRef;
		private ActivityState state;

		public ActivityRecord(long token, long startTime) {
			this.token = token;
			this.startTime = startTime;
			this.state = ActivityState.CREATED;
		}

		public void setActivity(Activity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		public void setState(ActivityState state) {
			this.state = state;
		}

		public Activity getActivity() {
			return activityRef.get();
		}

		public long getToken() {
			return token;
		}

		public ActivityState getState() {
			return state;
		}

		@Override
		public String toString() {
			Activity activity = activityRef.get();
			String activityClass = activity != null ? activity.getClass().getSimpleName() : "null";
			String activityId = activity != null ? String.valueOf(activity.getTaskId()) : "no task id";
			return String.format("[%d] %10s %s taskId:%s", token - startTime, state, activityClass, activityId);
		}
	}

	/**
	 * RECREATING marks an activity stopped for a configuration change, kept apart from CREATED so
	 * it does not count toward background.
	 */
	enum ActivityState {
		CREATED,
		STARTED,
		RESUMED,
		RECREATING
	}

	private void notifyStopped(Activity activity) {
		if (activity instanceof LifecycleAware) {
			((LifecycleAware) activity).onLifecycleStopped();
		}
	}

	private void notifyResumed(Activity activity) {
		if (activity instanceof LifecycleAware) {
			((LifecycleAware) activity).onLifecycleResumed();
		}
	}

	/**
	 * onForeground receives the activity whose start ended the background state, onBackground the
	 * one whose stop began it.
	 */
	public interface ForegroundListener {
		void onBackground(Activity lastActivity);
		void onForeground(Activity firstActivity);
	}

	private void notifyBackground(Activity lastActivity) {
		for (ForegroundListener listener : listeners) {
			listener.onBackground(lastActivity);
		}
	}

	private void notifyForeground(Activity firstActivity) {
		for (ForegroundListener listener : listeners) {
			listener.onForeground(firstActivity);
		}
	}

	@Override
	public void register(ForegroundListener listener) {
		listeners.add(listener);
	}
}

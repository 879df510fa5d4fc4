/*
 * Stand-in for firebase-jobdispatcher's JobService (the obfuscated form the app calls), written
 * from the app's callers in ru.pelraro.sync (AbstractJobService, DirectIntentReceiver). A driver
 * binds to the service with the action below, gets the service from the binder (b.a()), and starts
 * a job with a(params, message); when the job finishes the message goes back to the driver with
 * arg1 = 1 if the job asks to be rescheduled, 0 otherwise.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.JobParams;

public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    static final int RESULT_SUCCESS = 0;
    static final int RESULT_FAIL_RETRY = 1;

    private final Map<JobParams, Message> mRunningJobs = new HashMap<>();
    private final b mBinder = new b();

    /**
     * Starts the job; returns true while work goes on (jobFinished is called later), false when
     * the job is already done.
     */
    public abstract boolean onStartJob(JobParams job);

    /**
     * The job was stopped before it finished; true asks to run it again.
     */
    public abstract boolean onStopJob(JobParams job);

    /**
     * Starts a job for a driver; the message is sent back to it when the job finishes. A job that
     * is already running is not started twice.
     */
    public final void a(JobParams job, Message callback) {
        synchronized (mRunningJobs) {
            if (mRunningJobs.containsKey(job)) {
                return;
            }
            mRunningJobs.put(job, callback);
        }
        if (!onStartJob(job)) {
            finish(job, RESULT_SUCCESS);
        }
    }

    /**
     * Called by the job when its work is done.
     */
    public final void jobFinished(JobParams job, boolean needsReschedule) {
        finish(job, needsReschedule ? RESULT_FAIL_RETRY : RESULT_SUCCESS);
    }

    private void finish(JobParams job, int result) {
        final Message callback;
        synchronized (mRunningJobs) {
            callback = mRunningJobs.remove(job);
        }
        if (callback != null) {
            callback.arg1 = result;
            callback.sendToTarget();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The driver went away: running jobs are stopped and reported, rescheduled if they ask for it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        final List<JobParams> running;
        synchronized (mRunningJobs) {
            running = new ArrayList<>(mRunningJobs.keySet());
        }
        for (JobParams job : running) {
            finish(job, onStopJob(job) ? RESULT_FAIL_RETRY : RESULT_SUCCESS);
        }
        return false;
    }

    /**
     * The binder a driver gets on binding; a() returns the service itself.
     */
    public class b extends Binder {
        public JobService a() {
            return JobService.this;
        }
    }
}

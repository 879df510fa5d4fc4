/*
 * Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (the obfuscated form the app calls),
 * written from the app's callers in ru.pelraro.mailbox.content.JobDispatcher. It hands jobs to the
 * driver it was made with (DirectIntentDriver or PlayServicesDriver), which runs them.
 */
package com.firebase.jobdispatcher;

import unnamed.JobScheduler;
import unnamed.ScheduledJob;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int SCHEDULE_RESULT_NO_DRIVER_AVAILABLE = 2;
    public static final int CANCEL_RESULT_NO_DRIVER_AVAILABLE = 2;

    private final JobScheduler mDriver;

    public FirebaseJobDispatcher(JobScheduler driver) {
        mDriver = driver;
    }

    /**
     * Schedules the job with the driver; a driver that is not available schedules nothing.
     */
    public int a(ScheduledJob job) {
        if (!mDriver.isAvailable()) {
            return SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
        }
        return mDriver.schedule(job);
    }

    /**
     * Cancels the job with the given tag.
     */
    public int a(String tag) {
        if (!mDriver.isAvailable()) {
            return CANCEL_RESULT_NO_DRIVER_AVAILABLE;
        }
        return mDriver.cancel(tag);
    }

    /**
     * Cancels every job of the driver.
     */
    public int a() {
        if (!mDriver.isAvailable()) {
            return CANCEL_RESULT_NO_DRIVER_AVAILABLE;
        }
        return mDriver.cancelAll();
    }

    /**
     * A new builder whose jobs are checked by the driver's validator.
     */
    public ScheduledJob.Builder b() {
        return new ScheduledJob.Builder(mDriver.getValidator());
    }
}

/*
 * Job scheduler whose every operation reports that no driver is available. schedule, cancel and
 * cancelAll return the dispatcher's no-driver codes, and isAvailable is always false. Only
 * getValidator does real work, returning the validator built in the constructor.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;

/**
 * The driver that would hand jobs to Google Play services' network manager. The build links no
 * Play services scheduler, so this driver is never available and schedules nothing; every job runs
 * through {@link ru.pelraro.mailbox.content.DirectIntentDriver}, which the dispatcher also sends
 * each job to.
 */
public class PlayServicesDriver implements JobScheduler {

    private final JobValidator mValidator;

    public PlayServicesDriver(Context context) {
        mValidator = new DefaultJobValidator(context);
    }

    @Override
    public int schedule(@NonNull JobRequest job) {
        // Nothing is stored or queued; the job goes no further here.
        return FirebaseJobDispatcher.SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
    }

    @Override
    public int cancel(@NonNull String tag) {
        return FirebaseJobDispatcher.CANCEL_RESULT_NO_DRIVER_AVAILABLE;
    }

    @Override
    public int cancelAll() {
        return FirebaseJobDispatcher.CANCEL_RESULT_NO_DRIVER_AVAILABLE;
    }

    @NonNull
    @Override
    public JobValidator getValidator() {
        return mValidator;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}

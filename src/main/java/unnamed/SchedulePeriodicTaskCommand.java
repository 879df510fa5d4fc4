/*
 * Turns one Params value into a dispatcher job and schedules it. The tag, extras, period and
 * repeat flag go straight into the job builder. The job service is either the one given or the one
 * found through the tag's provider. The application context is kept, so the command can outlive
 * the caller's activity.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.JobService;

import ru.pelraro.mailbox.cmd.server.ContentProvider;
import ru.pelraro.mailbox.content.JobDispatcher;

/**
 * Schedules a job that runs every given number of seconds. With no service named, the service is
 * the one the job's tag belongs to.
 */
public class SchedulePeriodicTaskCommand extends CommandResult<SchedulePeriodicTaskCommand.Params, Boolean> {

    /**
     * Immutable inputs for one schedule call; service may be null, in which case the tag chooses
     * it.
     */
    public static class Params {

        private final Class<? extends JobService> mService;

        private final String mTag;

        private final Bundle mExtras;

        private final int mPeriodSeconds;

        private final boolean mRecurring;

        public Params(Class<? extends JobService> service, String tag, Bundle extras, int periodSeconds, boolean recurring) {
            mService = service;
            mTag = tag;
            mExtras = extras;
            mPeriodSeconds = periodSeconds;
            mRecurring = recurring;
        }
    }

    private final Context mContext;

    public SchedulePeriodicTaskCommand(Context context, Params params) {
        super(params);
        mContext = context.getApplicationContext();
    }

    @Override
    protected Boolean onExecute() {
        Params params = getParams();
        // A null service falls back to the service of the provider found for the tag, so a caller
        // may pass just the tag.
        Class<? extends JobService> service = params.mService != null
                ? params.mService : ContentProvider.obtainProviderByTag(params.mTag).getService();
        JobDispatcher dispatcher = new JobDispatcher(mContext);
        // build() runs the driver's validator and throws IllegalArgumentException for a rejected
        // job, which ends this command before anything is scheduled.
        ScheduledJob job = dispatcher.newJobBuilder()
                .setTag(params.mTag)
                .setService(service)
                .setTrigger(JobTrigger.interval(params.mPeriodSeconds))
                .setRecurring(params.mRecurring)
                .setExtras(params.mExtras)
                .build();
        dispatcher.schedule(job);
        // TRUE whenever schedule returns; the dispatcher's own outcome is not looked at here.
        return Boolean.TRUE;
    }
}

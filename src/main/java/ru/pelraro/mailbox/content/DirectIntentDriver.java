/*
 * JobScheduler that runs jobs through AlarmManager and direct service starts. schedule builds an
 * intent to DirectIntentReceiver whose action is the sync action of the ContentProvider found by
 * the job's tag. It packs the job's tag, class, recurrence, retry type and extras into the intent.
 * It then either registers an inexact repeating alarm or starts the service at once. cancel and
 * cancelAll rebuild an intent with the same action so that the PendingIntent matches the one held
 * by the alarm. Every JobScheduler method returns 0.
 */
package ru.pelraro.mailbox.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.ContentProvider;
import ru.pelraro.sync.DirectIntentReceiver;

import unnamed.DefaultJobValidator;
import unnamed.JobRequest;
import unnamed.JobScheduler;
import unnamed.JobTrigger;
import unnamed.JobValidator;

public class DirectIntentDriver implements JobScheduler {
    private final Context mContext;

    private final JobValidator mJobValidator;

    public DirectIntentDriver(Context context) {
        this.mContext = context;
        this.mJobValidator = new DefaultJobValidator(mContext);
    }

    @NonNull
    private PendingIntent newPendingIntent(Intent scheduledIntent) {
        // Request code 0 with FLAG_UPDATE_CURRENT means jobs with the same action share one
        // PendingIntent, and scheduling again replaces its extras.
        return PendingIntent.getService(mContext, 0, scheduledIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @NonNull
    private Intent newActionRunIntent(String syncAction) {
        Intent i = new Intent(mContext, DirectIntentReceiver.class);
        i.setAction(syncAction);
        return i;
    }

    @NonNull
    private Intent createSingleRunIntent(JobRequest jobRequest) {
        // The tag must map to a ContentProvider, whose sync action becomes the intent action.
        String recurringAction = ContentProvider.obtainProviderByTag(jobRequest.getTag()).getSyncAction();
        final Intent i = newActionRunIntent(recurringAction);
        i.putExtra("extra_extras", jobRequest.getExtras());
        i.putExtra("extra_service_tag", jobRequest.getTag());
        return i;
    }

    @NonNull
    private AlarmManager getAlarmManager() {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public int schedule(@NonNull JobRequest jobRequest) {
        Intent singleRunIntent = createSingleRunIntent(jobRequest);

        // -1 means no interval is set
        final long interval = (jobRequest.getTrigger() instanceof JobTrigger.IntervalTrigger) ? ((JobTrigger.IntervalTrigger) jobRequest.getTrigger()).getInterval() : -1L;

        singleRunIntent.putExtra("extra_service_tag", jobRequest.getTag());
        singleRunIntent.putExtra("extra_service_class", jobRequest.getServiceClass());
        singleRunIntent.putExtra("extra_is_recurring", jobRequest.isRecurring());
        singleRunIntent.putExtra("extra_retry_policy", jobRequest.getRetryPolicy().getType());
        // Job extras end up in the intent twice: nested under extra_extras and merged flat into
        // the intent's own extras.
        singleRunIntent.putExtras(jobRequest.getExtras());

        final PendingIntent scheduledIntent = newPendingIntent(singleRunIntent);
        // Repeats only when the job is recurring and the trigger is an IntervalTrigger. The
        // interval is multiplied by 1000, so 900 becomes 900000 ms. The first alarm is set at the
        // current wall-clock time.
        if (jobRequest.isRecurring() && interval != -1L) {
            getAlarmManager().setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval * 1000L, scheduledIntent);
        } else {
            // Otherwise any repeating alarm for this action is cancelled and the job runs once at
            // once through startService.
            getAlarmManager().cancel(scheduledIntent);
            mContext.startService(singleRunIntent);
        }

        return 0;
    }

    @Override
    public int cancel(@NonNull String tag) {
        final ContentProvider contentProvider = ContentProvider.obtainProviderByTag(tag);
        // PendingIntent matching ignores extras, so an intent carrying only component and action
        // finds the alarm that schedule set.
        getAlarmManager().cancel(newPendingIntent(newActionRunIntent(contentProvider.getSyncAction())));
        return 0;
    }

    @Override
    public int cancelAll() {
        // One cancel per ContentProvider value covers every action that schedule can register.
        for (ContentProvider contentType : ContentProvider.values()) {
            getAlarmManager().cancel(newPendingIntent(newActionRunIntent(contentType.getSyncAction())));
        }
        return 0;
    }

    @NonNull
    @Override
    public JobValidator getValidator() {
        return mJobValidator;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}

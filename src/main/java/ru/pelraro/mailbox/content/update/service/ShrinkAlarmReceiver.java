/*
 * Schedules a repeating wake-up alarm that broadcasts back to this receiver. Each broadcast is
 * forwarded to DbShrinkService while a wake lock is held. setAlarm stores the alarm manager and
 * pending intent in fields, and cancelAlarm works only through those same fields.
 */
package ru.pelraro.mailbox.content.update.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ShrinkAlarmReceiver extends WakefulBroadcastReceiver {

    private PendingIntent mPendingIntent;

    private AlarmManager mAlarmManager;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            ComponentName comp = new ComponentName(context.getPackageName(), DbShrinkService.class.getName());
            // Retargets the received intent to the service. The service later passes this same
            // intent to completeWakefulIntent to release the lock.
            intent.setComponent(comp);
            startWakefulService(context, intent);
        }
    }


    public void setAlarm(Context context, long firstRun, long interval) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context, ShrinkAlarmReceiver.class);
        // Request code 0 and no flags return an equal PendingIntent for an equal intent, so
        // calling setAlarm again replaces the earlier schedule instead of adding a second one.
        mPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        // RTC_WAKEUP: firstRun is wall-clock milliseconds since the epoch, and interval is in
        // milliseconds.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstRun, interval, mPendingIntent);
    }

    public void cancelAlarm() {
        // Does nothing on an instance whose setAlarm was never called, because both fields are
        // still null.
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mPendingIntent);
        }
    }
}

/*
 * Starts job services from plain intents, without the dispatcher. onStartCommand turns an intent
 * that carries a service class and tag into JobParams, and bindTask binds that job service and
 * keeps a TaskConnection under a unique key. Once bound, the connection hands its pending tasks
 * over. A finish Message comes back to TaskHandler, and onTaskFinished drops the task and unbinds
 * an idle connection. When a non-recurring job reports 1, retryTask sets an alarm that delivers
 * the same extras to this receiver again after a backoff.
 */
package ru.pelraro.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;

import com.firebase.jobdispatcher.JobService;

import unnamed.JobParams;
import unnamed.RetryPolicy;
import unnamed.SimpleJobParams;

public class DirectIntentReceiver extends Service {

    private static final String EXTRA_INTENT_ACTION = "extra_intent_action";
    private static final String EXTRA_SERVICE_CLASS = "extra_service_class";
    private static final String EXTRA_SERVICE_TAG = "extra_service_tag";
    private static final String EXTRA_RETRY_POLICY = "extra_retry_policy";
    private static final String EXTRA_EXTRAS = "extra_extras";
    private static final String EXTRA_IS_RECURRING = "extra_is_recurring";
    private static final String EXTRA_RETRY_COUNT = "extra_retry_count";

    /**
     * Live connections, keyed by the string built in bindTask; an entry is removed only when its
     * connection is idle while still connected.
     */
    private final SimpleArrayMap<String, TaskConnection> connections = new SimpleArrayMap<>();
    private TaskHandler handler = new TaskHandler(this);
    private static final String EXTRA_CONNECTION_KEY = "extra_connection_key";
    /**
     * Incremented for each bound task, so keys stay distinct for the life of this service
     * instance, even for the same service class.
     */
    private int connectionCounter = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent, or one missing either extra, binds nothing.
        if (intent != null && intent.hasExtra(EXTRA_SERVICE_CLASS) && intent.hasExtra(EXTRA_SERVICE_TAG)) {
            final Bundle extras = intent.getExtras();
            // The action is copied into the extras so that retryTask can rebuild an intent with
            // the same action.
            extras.putString(EXTRA_INTENT_ACTION, intent.getAction());
            final JobParams task = createTask(intent);
            bindTask(task, extras);
        }
        // Not sticky, so a killed process does not bring this service back with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Each of policy, recurrence and job extras is set only when its extra is present, so absent
     * ones keep the builder's defaults and an unknown policy number is ignored.
     */
    private JobParams createTask(Intent intent) {
        final String serviceClass = intent.getStringExtra(EXTRA_SERVICE_CLASS);
        final String serviceTag = intent.getStringExtra(EXTRA_SERVICE_TAG);
        final SimpleJobParams builder = new SimpleJobParams(serviceTag, serviceClass);
        if (intent.hasExtra(EXTRA_RETRY_POLICY)) {
            // 1 selects the exponential policy, 2 the linear one
            final int policy = intent.getIntExtra(EXTRA_RETRY_POLICY, 1);
            switch (policy) {
                case 1:
                    builder.setRetryPolicy(RetryPolicy.EXPONENTIAL);
                    break;
                case 2:
                    builder.setRetryPolicy(RetryPolicy.LINEAR);
                    break;
                default:
            }
        }
        if (intent.hasExtra(EXTRA_IS_RECURRING)) {
            builder.setRecurring(intent.getBooleanExtra(EXTRA_IS_RECURRING, false));
        }
        if (intent.hasExtra(EXTRA_EXTRAS)) {
            builder.setExtras(intent.getBundleExtra(EXTRA_EXTRAS));
        }
        return builder;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * One connection per bound task, keyed by service class name and a counter carried in the
     * extras, so a second task for the same class gets its own entry in connections.
     */
    protected final boolean bindTask(final JobParams params, final Bundle bundle) {
        if (params == null) return false;
        final Message message = handler.obtainMessage(TaskHandler.MSG_TASK_FINISHED);
        final String key = params.getService() + "#" + (++connectionCounter);
        // The key travels in the message data, which is how onTaskFinished finds this connection
        // again.
        bundle.putString(EXTRA_CONNECTION_KEY, key);
        message.setData(bundle);
        final TaskConnection taskConnection = new TaskConnection(params, message);
        connections.put(key, taskConnection);
        // BIND_AUTO_CREATE creates the job service if needed; the task is delivered later, in
        // onServiceConnected.
        bindService(createExecuteIntent(params), taskConnection, BIND_AUTO_CREATE);
        return true;
    }

    /**
     * Targets the job service class named in the params with the dispatcher's execute action.
     */
    @NonNull
    private Intent createExecuteIntent(final JobParams params) {
        final Intent intent = new Intent("com.firebase.jobdispatcher.ACTION_EXECUTE");
        intent.setClassName(this, params.getService());
        return intent;
    }

    /**
     * Runs on the handler's thread. The connection is unbound and forgotten only when no task
     * remains and it is still connected, and an IllegalArgumentException from unbindService is
     * swallowed. Retry handling follows in every case, with the same bundle.
     */
    private void onTaskFinished(final JobParams task, final int result, final Bundle bundle) {
        final TaskConnection conn;
        final String key = bundle.getString(EXTRA_CONNECTION_KEY);
        synchronized (connections) {
            conn = connections.get(key);
        }
        conn.removeTask(task);
        if (conn.isIdle() && conn.isConnected()) {
            try {
                unbindService(conn);
            } catch (IllegalArgumentException exc) {
                //ignore
            }
            synchronized (connections) {
                connections.remove(key);
            }
        }
        retryTask(task, result, bundle);
    }

    /**
     * Each retry increments EXTRA_RETRY_COUNT in the carried bundle, so the first retry waits
     * computeBackoff(task, 1), the next computeBackoff(task, 2), and so on. The re-sent intent
     * keeps the service class and tag extras, so onStartCommand accepts it again.
     */
    protected void retryTask(@NonNull final JobParams task, final int result, final Bundle bundle) {
        synchronized (this) {
            // a result of 1 means the job failed; recurring jobs are not retried here
            if (result == 1 && !task.isRecurring()) {
                final int retryCount = bundle.getInt(EXTRA_RETRY_COUNT, 0);
                final Intent intent = new Intent(bundle.getString(EXTRA_INTENT_ACTION));
                intent.setClass(getApplicationContext(), DirectIntentReceiver.class);
                // The action is removed from the extras because it is set on the intent itself,
                // and onStartCommand copies it back.
                bundle.remove(EXTRA_INTENT_ACTION);
                bundle.putInt(EXTRA_RETRY_COUNT, retryCount + 1);
                intent.putExtras(bundle);
                // Request code 0 with FLAG_UPDATE_CURRENT, as in DirectIntentDriver, so a later
                // retry for an equal intent updates the extras of the existing PendingIntent and
                // the driver's cancel by tag still finds it.
                final PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                final long pause = computeBackoff(task,retryCount + 1);
                getAlarmManager().set(AlarmManager.RTC_WAKEUP, pause + System.currentTimeMillis(), pendingIntent);
            }
        }
    }

    /**
     * Returns milliseconds: policy values are taken as seconds, capped at the policy's maximum,
     * then multiplied by 1000. With an initial backoff of 30 and retry 3, linear gives 30·3 = 90
     * s. Any non-linear policy is exponential and gives 30·2^(3−1) = 120 s; retry 1 gives the
     * initial value under both.
     */
    private long computeBackoff(final JobParams task, final int retryCount) {
        final long result;
        if (task.getRetryPolicy() == RetryPolicy.LINEAR) {
            final long linearBackoff = (long) RetryPolicy.LINEAR.getInitialBackoff() * retryCount;
            result = (linearBackoff > RetryPolicy.LINEAR.getMaximumBackoff() ? RetryPolicy.LINEAR.getMaximumBackoff() : linearBackoff) * 1000;
        } else {
            final long exponentialBackoff = Math.round(RetryPolicy.EXPONENTIAL.getInitialBackoff() * Math.pow(2, retryCount - 1));
            result = (exponentialBackoff > RetryPolicy.EXPONENTIAL.getMaximumBackoff() ? RetryPolicy.EXPONENTIAL.getMaximumBackoff() : exponentialBackoff) * 1000;
        }
        return result;
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Created as a field, so it uses the looper of the thread that builds the receiver. arg1
     * carries the job result and the data bundle carries the connection key.
     */
    static class TaskHandler extends Handler {

        static final int MSG_TASK_FINISHED = 1;
        private final DirectIntentReceiver service;

        private TaskHandler(DirectIntentReceiver service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TASK_FINISHED:
                    if (msg.obj instanceof JobParams) {
                        service.onTaskFinished((JobParams) msg.obj, msg.arg1, msg.getData());
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Holds the tasks of one bound job service, each with a status (1 means still to be handed
     * over), and the template message cloned for each task.
     */
    static class TaskConnection implements ServiceConnection {
        private final SimpleArrayMap<JobParams, Integer> pendingTasks = new SimpleArrayMap<>(1);
        private final Message message;
        private JobService.b jobBinder;
        private boolean connected = false;

        private TaskConnection(JobParams params, Message message) {
            this.message = message;
            pendingTasks.put(params, 1);
        }

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // Only a binder of the expected type marks the connection connected; with any other
            // binder the tasks are never handed over.
            if (iBinder instanceof JobService.b) {
                connected = true;
                jobBinder = (JobService.b) iBinder;
                final JobService jobService = jobBinder.a();
                synchronized (pendingTasks) {
                    for (int i = 0; i < pendingTasks.size(); i++) {
                        final JobParams params = pendingTasks.keyAt(i);
                        final int status = pendingTasks.get(params);
                        if (status == 1) {
                            // Each task gets its own copy of the template with obj set to the
                            // task, so TaskHandler can tell which task finished.
                            final Message messageToSend = Message.obtain(message);
                            messageToSend.obj = params;
                            jobService.a(params, messageToSend);

                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            this.jobBinder = null;
            connected = false;
        }

        public void removeTask(JobParams params) {
            synchronized (pendingTasks) {
                pendingTasks.remove(params);
            }
        }

        public boolean isIdle() {
            synchronized (pendingTasks) {
                return pendingTasks.isEmpty();
            }
        }

        public boolean isConnected() {
            return connected;
        }
    }
}

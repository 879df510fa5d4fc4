/*
 * Sends queued outgoing mail in the background and keeps status notifications in step with the
 * stored send parameters. Each start intent is handled twice. First, onStartCommand reacts at once
 * to edit, cancel, logout and send by marking ids cancelled, stopping a matching running sender
 * and cancelling notifications. Then onHandleIntent updates stored state, refreshes notifications
 * and runs one SendMessagesCommandGroup. Notification ids are tracked per login in a static map,
 * and one shared slot, described by a static tracker, holds the foreground SENDING notification or
 * a forced replacement.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import ru.pelraro.mailbox.cmd.sendmessage.ChangeMessagePersistParamsStateCmd;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteAllSendMessageParamsCmdByLogin;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessageParamsForNotifications;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.ui.writemail.EditNewMailActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.SafeInitIntentService;

import unnamed.NotificationParams;
import unnamed.SendMessageCallbacks;
import unnamed.SendMessageParams2;
import unnamed.SendMessageTracker;
import unnamed.SendMessagesCommandGroup;
import unnamed.CommandStatusUtils;

/**
 * onStartCommand reacts before passing the intent to the superclass for onHandleIntent, and both
 * paths touch the running sender and the cancelled ids, which is why those use a lock and a
 * concurrent set.
 */
@LogConfig(logLevel = Level.D, logTag = "SendMailService")
public class SendMailService extends SafeInitIntentService implements SendMessageCallbacks {

    private static final String INTENT_EXTRA_ACCOUNT = "account";
    private static final String ACTION_CANCEL_MAIL = "tormail.mail.ru.CANCEL_MAIL";
    private static final String ACTION_EDIT_MAIL = "tormail.mail.ru.EDIT_NEW_MAIL";
    private static final String ACTION_SEND = "tormail.mail.ru.SEND_NEW_MAIL";
    private static final String ACTION_RETRY = "tormail.mail.ru.RETRY_MAIL";
    private static final String ACTION_LOGOUT = "tormail.mail.ru.ACCOUNT_LOGOUT";
    private static final String INTENT_EXTRA_NOTIFICATION_HEADER = "notification_header";
    private static final String INTENT_EXTRA_NOTIFICATION_ID = "notification_id";
    private static final String INTENT_EXTRA_NOTIFICATION_TYPE = "notification_type";
    private static final String INTENT_EXTRA_MESSAGE_ID = "sending_message_id";
    private static final String INTENT_EXTRA_PARAMS_ID = "params_id";
    private static final String SERVICE_NAME = "SendMailService";
    /**
     * Shared slot used for every SENDING notification and for other types shown with forceUpdate
     * while the slot is not holding SENDING.
     */
    private static final int STATIC_NOTIFICATION_ID = 1111;

    /**
     * Static, so the record of posted ids outlives one service instance; keyed by login so logout
     * can cancel a single account's notifications.
     */
    private static final Map<String, Set<Integer>> notificationIdsByAccount = new HashMap<>();
    /**
     * Records which message and type occupy STATIC_NOTIFICATION_ID; reset once that message's
     * notifications are cancelled through the slot.
     */
    private static final SendMessageTracker notificationState = new SendMessageTracker();

    public SendMailService() {
        super(SERVICE_NAME);
    }

    /**
     * The command group running now, or null between runs; read and written only under lock
     * because cancelMatching reads it from onStartCommand.
     */
    private SendMessagesCommandGroup sender;
    private final Object lock = new Object();
    /**
     * Ids the user asked to edit or cancel: added in onStartCommand and removed when
     * onHandleIntent reaches the same intent, so an id is present only between those two points.
     */
    private final ConcurrentSkipListSet<Long> cancelledParamsIds = new ConcurrentSkipListSet<>();

    /**
     * Acts at once on user taps instead of waiting behind a send in progress, then always hands
     * the intent to super for the second pass; START_REDELIVER_INTENT asks the system to deliver
     * the intent again if the process dies first.
     */
    @Override
    public int onStartCommand(Intent intent, int r, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_EDIT_MAIL)) {
                handleEditMail(intent);
            } else if (intent.getAction().equals(ACTION_CANCEL_MAIL)) {
                handleCancelMail(intent);
            } else if (intent.getAction().equals(ACTION_LOGOUT)) {
                logoutAccount(intent);
            } else if (intent.getAction().equals(ACTION_SEND)) {
                restartSending(intent);
            }
        }
        super.onStartCommand(intent, r, startId);
        return START_REDELIVER_INTENT;
    }

    /**
     * Acts only when the header extra is present and some notification is already tracked: it
     * drops the message's ERROR notification and posts WAITING with forceUpdate, so it may take
     * the shared slot. With nothing tracked, refreshNotifications in the worker decides instead.
     */
    private void restartSending(final Intent intent) {
        final Serializable notificationParams = intent.getSerializableExtra(INTENT_EXTRA_NOTIFICATION_HEADER);
        if (notificationParams != null && !getAllNotificationIds().isEmpty()) {
            SendMessageParams2 sendMessageParams = (SendMessageParams2) notificationParams;
            NotificationParams params = NotificationParams.builder()
                    .setDraft(sendMessageParams.getSendMessageReason() == SendMessageReason.DRAFT).build();
            showNotification(sendMessageParams.getUniqMessageId(), sendMessageParams.getLogin(), true,
                    NotificationType.ERROR);
            showNotification(sendMessageParams, NotificationType.WAITING, params, true);
        }
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        // A partial wake lock keeps the CPU running while state is written and mail is sent;
        // finally releases it on every path.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "send_mail_service_wake_lock_tag");
        try {
            wakeLock.acquire();
            //noinspection ConstantConditions
            long paramsId = intent.getLongExtra(INTENT_EXTRA_PARAMS_ID, -1);
            // An intent from start() has no action and goes straight to the refresh and send.
            if (intent.getAction() != null) {
                if (paramsId >= 0) {
                    // Clears the mark set in onStartCommand now that the worker has reached this
                    // intent.
                    removeCancelled(paramsId);
                    // Edit moves the params to EDIT, cancel deletes them, retry sets them back to
                    // PENDING.
                    if (intent.getAction().equals(ACTION_EDIT_MAIL)) {
                        ChangeMessagePersistParamsStateCmd.StateChangeParams params
                                = new ChangeMessagePersistParamsStateCmd.StateChangeParams(paramsId, SendMessageState.EDIT);
                        new ChangeMessagePersistParamsStateCmd(getApplicationContext(), params).execute();
                    } else if (intent.getAction().equals(ACTION_CANCEL_MAIL)) {
                        new DeleteSendMessageParamsCmd(getApplicationContext(), paramsId).execute();
                    } else if (intent.getAction().equals(ACTION_RETRY)) {
                        new ChangeMessagePersistParamsStateCmd(getApplicationContext(),
                                new ChangeMessagePersistParamsStateCmd.StateChangeParams(paramsId, SendMessageState.PENDING)).execute();
                    }
                }
                // Logout removes every stored params row for the login after onStartCommand
                // already stopped its sender and notifications.
                if (intent.getAction().equals(ACTION_LOGOUT)) {
                    String account = intent.getStringExtra(INTENT_EXTRA_ACCOUNT);
                    //noinspection ConstantConditions
                    new DeleteAllSendMessageParamsCmdByLogin(getApplicationContext(), account).execute();
                }
            }
            refreshNotifications();
            SendMessagesCommandGroup currentSender;
            // Publishing the sender under lock lets cancelMatching stop it while execute() blocks
            // this thread; clearing it afterwards keeps later cancels from reaching a finished
            // run.
            synchronized (lock) {
                currentSender = sender = new SendMessagesCommandGroup(getApplicationContext(), this);
            }
            currentSender.execute();
            synchronized (lock) {
                sender = null;
            }
        } catch (Exception e) {
            synchronized (lock) {
                markCurrentAsError();
            }
            throw e;
        } finally {
            // Params left in the ERROR state are kept for the error notification's Retry, Edit
            // and Cancel.
            // This drops the foreground SENDING notification started in showNotification, because
            // the worker is done for this intent; an ERROR notification in the shared slot stays.
            stopForeground(notificationState.getNotificationType() == NotificationType.SENDING);
            wakeLock.release();
        }
     }

    /**
     * Skips all work when no notification is tracked and exactly one row is selected; for example,
     * one queued message with nothing shown gets no WAITING notification here, while two such rows
     * get one each. Rows that already have a tracked WAITING or ERROR id are left alone.
     */
    private void refreshNotifications() {
        Set<Integer> notificationIds = getAllNotificationIds();
        AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> params = (AsyncDbHandler.CommonResponse) new SelectSendMessageParamsForNotifications(getApplicationContext()).execute();
        if (CommandStatusUtils.statusOK(params) && params.getList() != null && !(notificationIds.isEmpty() && params.getList().size() == 1)) {
            for (int i = 0; i < params.getList().size(); i++) {
                final SendMessagePersistParamsImpl item = params.getList().get(i);
                SendMessageParams2 sendMessageParams = SendMessageParams2.from(item);
                int waitingId = notificationId(sendMessageParams, NotificationType.WAITING);
                int errorId = notificationId(sendMessageParams, NotificationType.ERROR);
                // Only the last row is shown with forceUpdate, so at most that one can take the
                // shared slot; earlier rows get their own per-message ids.
                boolean last = i == params.getList().size() - 1;
                if (!notificationIds.contains(waitingId) && !notificationIds.contains(errorId)) {
                    showNotification(sendMessageParams.getUniqMessageId(), sendMessageParams.getLogin(), false, NotificationType.ERROR);
                    showNotification(sendMessageParams, NotificationType.WAITING, NotificationParams.defaults(), last);
                }
            }
        }
    }

    /**
     * True while the id sits in cancelledParamsIds, that is, after an edit or cancel tap and
     * before the worker handles that intent.
     */
    @Override
    public boolean isParamSending(Long id) {
        return cancelledParamsIds.contains(id);
    }

    @Override
    public boolean hasActiveSends() {
        // Any tracked id of any account counts, WAITING and ERROR notifications included.
        return !getAllNotificationIds().isEmpty();
    }

    private void removeCancelled(Long paramsId) {
        cancelledParamsIds.remove(paramsId);
    }

    /**
     * A null or empty login does nothing; otherwise the running sender is stopped if it belongs to
     * that login and every notification tracked for it is cancelled.
     */
    private void logoutAccount(Intent intent) {
        final String account = intent.getStringExtra(INTENT_EXTRA_ACCOUNT);
        if (!TextUtils.isEmpty(account)) {
            cancelMatching(new LoginMatcher(account));
            cancelAccountNotifications(account);
        }
    }

    private void handleEditMail(Intent intent) {
        String messageId = intent.getStringExtra(INTENT_EXTRA_MESSAGE_ID);
        String login = intent.getStringExtra(INTENT_EXTRA_ACCOUNT);
        Long paramsId = intent.getLongExtra(INTENT_EXTRA_PARAMS_ID, -1);
        // The id is marked before the sender is stopped below, so the mark is already visible
        // while it stops.
        markCancelled(paramsId);
        NotificationType notificationType = (NotificationType) intent.getSerializableExtra(INTENT_EXTRA_NOTIFICATION_TYPE);
        int notificationId = intent.getIntExtra(INTENT_EXTRA_NOTIFICATION_ID, 0);
        // Notification cleanup needs all three extras, since an absent id reads as 0, but the
        // sender is still stopped and the editor still opened without them.
        if (messageId != null && notificationType != null && notificationId != 0) {
            removeNotificationId(login, notificationId);
            NotificationManagerCompat.from(getApplicationContext()).cancel(notificationId);
            showNotification(messageId, login, true, notificationType);
            closeNotificationShade();
        }
        cancelMatching(new IdMatcher(paramsId));
        openEditor(paramsId, login);
    }

    /**
     * Same steps as handleEditMail without the shade and editor; deleting the stored params is
     * left to the worker.
     */
    private void handleCancelMail(Intent intent) {
        String messageId = intent.getStringExtra(INTENT_EXTRA_MESSAGE_ID);
        Long paramsId = intent.getLongExtra(INTENT_EXTRA_PARAMS_ID, -1);
        String login = intent.getStringExtra(INTENT_EXTRA_ACCOUNT);
        markCancelled(paramsId);
        NotificationType notificationType = (NotificationType) intent.getSerializableExtra(INTENT_EXTRA_NOTIFICATION_TYPE);
        int notificationId = intent.getIntExtra(INTENT_EXTRA_NOTIFICATION_ID, 0);
        if (messageId != null && notificationType != null && notificationId != 0) {
            removeNotificationId(login, notificationId);
            NotificationManagerCompat.from(getApplicationContext()).cancel(notificationId);
            showNotification(messageId, login, true, notificationType);
        }
        cancelMatching(new IdMatcher(paramsId));
    }

    /**
     * Stops the running sender only if its current params match; with no sender or no params this
     * does nothing.
     */
    private void cancelMatching(ParamsMatcher<SendMessagePersistParamsImpl> matcher) {
        synchronized (lock) {
            SendMessagesCommandGroup affectedSender = sender;
            if (affectedSender != null) {
                SendMessagePersistParamsImpl params = affectedSender.getSendParams();
                if (params != null && matcher.matches(params)) {
                    affectedSender.stopSending();
                }
            }
        }
    }

    private void markCancelled(Long paramsId) {
        // -1 is what a missing id extra reads as, so it is never recorded.
        if (paramsId != -1) {
            cancelledParamsIds.add(paramsId);
        }
    }

    private void closeNotificationShade() {
        // Broadcasting ACTION_CLOSE_SYSTEM_DIALOGS closes the notification shade the tap came
        // from.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    public void updateNotification(SendMessagePersistParamsImpl params, NotificationType type, NotificationParams updateParams) {
        // Always forces the update, so a non-SENDING type replaces the shared slot unless it holds
        // SENDING.
        SendMessageParams2 notificationParams = SendMessageParams2.from(params);
        showNotification(notificationParams, type, updateParams, true);
    }

    private void showNotification(SendMessageParams2 params, NotificationType notificationType,
                                  NotificationParams updateParams, boolean forceUpdate) {
        // SENDING always uses the shared slot; another type does too only when forced and the slot
        // is not SENDING. For example, forced WAITING over a slot holding ERROR replaces it, while
        // unforced WAITING gets its own hashed id.
        int notId;
        if (notificationType != NotificationType.SENDING && (!forceUpdate || notificationState.getNotificationType() == NotificationType.SENDING)) {
            notId = notificationId(params, notificationType);
        } else {
            notId = STATIC_NOTIFICATION_ID;
            notificationState.setParams(params);
            notificationState.setNotificationType(notificationType);
        }
        addNotificationId(params.getLogin(), notId);
        Notification notification = notificationType.build(getApplicationContext(), params, updateParams, notId);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // SENDING makes the service foreground with this notification; other types are posted
        // normally.
        if (notificationType == NotificationType.SENDING) {
            startForeground(notId, notification);
        } else {
            notificationManager.notify(notId, notification);
        }
    }

    /**
     * Cancels the notifications of the given types for a message.
     */
    @Override
    public void showNotification(String messageId, String login, boolean forceShow, NotificationType... types) {
        // When the tracker matches the message the target is the shared slot and the tracker is
        // reset immediately, so later types in the same call see the reset tracker; otherwise the
        // id is the same hash notificationId computes.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

        for (NotificationType type : types) {
            int notId;
            boolean mayCancel = notificationState.matches(messageId, login);
            if (mayCancel) {
                notId = STATIC_NOTIFICATION_ID;
                notificationState.reset();
            } else {
                notId = (messageId + type).hashCode();
            }
            if (type == NotificationType.SENDING) {
                // Leaves the foreground state and removes its notification when the slot matched
                // or the caller forces it.
                if (mayCancel || forceShow) {
                    removeNotificationId(login, STATIC_NOTIFICATION_ID);
                    stopForeground(true);
                }
            } else {
                // Slot matched but not forced: the shared-slot notification stays posted and only
                // the tracker was cleared.
                if (mayCancel && !forceShow) {
                    continue;
                }
                removeNotificationId(login, notId);
                notificationManager.cancel(notId);
            }
        }
    }

    private void openEditor(long id, String login) {
        Intent intent = WriteActivity.createIntent(getApplicationContext(), EditNewMailActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data = Uri.parse("mail://" + id);
        intent.setData(data);
        intent.putExtra("send_mail_persist_params_id", id);
        intent.putExtra(INTENT_EXTRA_ACCOUNT, login);
        getApplicationContext().startActivity(intent);
    }

    private void markCurrentAsError() {
        // Callers hold lock; does nothing when no sender is running or it has no current params.
        if (sender != null && sender.getSendParams() != null) {
            Long currentParamsId = sender.getSendParams().getId();
            ChangeMessagePersistParamsStateCmd.StateChangeParams params
                    = new ChangeMessagePersistParamsStateCmd.StateChangeParams(
                    currentParamsId, SendMessageState.ERROR);
            new ChangeMessagePersistParamsStateCmd(getApplicationContext(), params).execute();
        }
    }

    private int notificationId(SendMessageParams2 params, NotificationType type) {
        // Same formula as the public showNotification, so its cancels find ids posted here; one
        // message gets a different id per type.
        return (params.getUniqMessageId() + type).hashCode();
    }

    /**
     * The set for a login is created on first use; these helpers synchronize on the instance.
     */
    private synchronized void addNotificationId(String login, Integer notificationId) {
        Set<Integer> ids = notificationIdsByAccount.get(login);
        if (ids == null) {
            ids = new HashSet<Integer>();
            notificationIdsByAccount.put(login, ids);
        }
        ids.add(notificationId);
    }

    private synchronized void removeNotificationId(String login, Integer notificationId) {
        Set<Integer> ids = notificationIdsByAccount.get(login);
        if (ids != null) {
            ids.remove(notificationId);
        }
    }

    private synchronized Set<Integer> getNotificationIds(String login) {
        // Returns a copy, so cancelAccountNotifications can remove ids while iterating without a
        // ConcurrentModificationException.
        Set<Integer> ids = new HashSet<>();
        if (notificationIdsByAccount.get(login) != null) {
            ids.addAll(notificationIdsByAccount.get(login));
        }
        return ids;
    }

    private synchronized Set<Integer> getAllNotificationIds() {
        // Union copy across all logins; empty when nothing is tracked.
        Set<Integer> ids = new HashSet<>();
        for (Map.Entry<String, Set<Integer>> entry: notificationIdsByAccount.entrySet()) {
            ids.addAll(entry.getValue());
        }
        return ids;
    }

    private void cancelAccountNotifications(String login) {
        // Cancels and untracks each id that was recorded for the login.
        for (Integer notificationId : getNotificationIds(login)) {
            NotificationManagerCompat.from(getApplicationContext()).cancel(notificationId);
            removeNotificationId(login, notificationId);
        }
    }

    /**
     * Queues a logout: onStartCommand cancels the account's sender and notifications, and the
     * worker deletes its stored params.
     */
    public static void startLogout(Context context, String login) {
        context.startService(new Intent(context, SendMailService.class)
                .setAction(ACTION_LOGOUT).putExtra(INTENT_EXTRA_ACCOUNT, login).setPackage(context.getPackageName()));
    }

    /**
     * The params travel as a Serializable SendMessageParams2 extra that restartSending casts back.
     */
    public static void startSend(Context context, SendMessagePersistParamsImpl params) {
        context.startService(new Intent(context, SendMailService.class)
                .setAction(ACTION_SEND)
                .putExtra(INTENT_EXTRA_NOTIFICATION_HEADER, SendMessageParams2.from(params))
                .setPackage(context.getPackageName()));
    }

    /**
     * No action is set, so only the worker's refresh and send run.
     */
    public static void start(Context context) {
        context.startService(new Intent(context.getApplicationContext(), SendMailService.class));
    }

    static class LoginMatcher implements ParamsMatcher<SendMessagePersistParamsImpl> {
        private final String login;

        private LoginMatcher(String login) {
            this.login = login;
        }

        @Override
        public boolean matches(@NonNull SendMessagePersistParamsImpl param) {
            // TextUtils.equals compares null-safely, so a null login on both sides matches.
            return TextUtils.equals(param.getLogin(), login);
        }
    }

    static class IdMatcher implements ParamsMatcher<SendMessagePersistParamsImpl> {
        private final Long id;

        IdMatcher(Long id) {
            this.id = id;
        }

        @Override
        public boolean matches(@NonNull SendMessagePersistParamsImpl param) {
            // Long.equals compares values; -1 from a missing extra matches only params whose id is
            // -1.
            return param.getId().equals(id);
        }
    }

    /**
     * Lets cancelMatching stop the running sender by id or by login with one check.
     */
    interface ParamsMatcher<T> {
        boolean matches (@NonNull T param);
    }

}

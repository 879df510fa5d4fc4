/*
 * Defines the buttons attached to message-sending notifications. Each constant builds a
 * NotificationCompat.Action whose PendingIntent starts a service in this app's own package, with
 * an action string and extras naming the send params, notification type, account and notification
 * id. The request code is the hash of the unique message id, so buttons for different messages map
 * to separate PendingIntents. FLAG_UPDATE_CURRENT lets a rebuilt notification refresh the extras
 * of an existing one, and FLAG_ONE_SHOT makes each usable only once.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import tormail.mail.ru.R;

import unnamed.SendMessageParams;

public enum NotificationAction {

    /**
     * Fires "tormail.mail.ru.EDIT_NEW_MAIL" with the same extras, icon and label as CANCEL; only
     * the intent action differs, so the two resolve to distinct PendingIntents even with the same
     * request code.
     */
    CANCEL_WITH_EDIT {
        @Override
        public NotificationCompat.Action create(Context context, SendMessageParams params, NotificationType notificationType, int notificationId) {
            PendingIntent pendingIntent = PendingIntent.getService(
                    context,
                    params.getUniqMessageId().hashCode(),
                    new Intent("tormail.mail.ru.EDIT_NEW_MAIL")
                            .putExtra("sending_message_id", params.getUniqMessageId())
                            .putExtra("params_id", params.getSendParamsId())
                            .putExtra("notification_type", notificationType)
                            .putExtra("account", params.getLogin())
                            .putExtra("notification_id", notificationId)
                            .setPackage(context.getPackageName()),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            return new NotificationCompat.Action.Builder(
                    R.drawable.ic_notification_cancel,
                    context.getString(R.string.notification_action_cancel),
                    pendingIntent).build();
        }
    },

    /**
     * Chosen by NotificationType.getBaseActions only for REDIRECT messages; other types get
     * CANCEL_WITH_EDIT.
     */
    CANCEL {
        @Override
        public NotificationCompat.Action create(Context context, SendMessageParams params, NotificationType notificationType, int notificationId) {
            PendingIntent pendingIntent = PendingIntent.getService(
                    context,
                    params.getUniqMessageId().hashCode(),
                    new Intent("tormail.mail.ru.CANCEL_MAIL")
                            .putExtra("sending_message_id", params.getUniqMessageId())
                            .putExtra("params_id", params.getSendParamsId())
                            .putExtra("notification_type", notificationType)
                            .putExtra("account", params.getLogin())
                            .putExtra("notification_id", notificationId)
                            .setPackage(context.getPackageName()),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            return new NotificationCompat.Action.Builder(
                    R.drawable.ic_notification_cancel,
                    context.getString(R.string.notification_action_cancel),
                    pendingIntent).build();
        }
    },

    /**
     * Unlike the two cancel actions it sends no "sending_message_id", so the receiving service
     * only gets the send params id to identify the message.
     */
    RETRY {
        @Override
        public NotificationCompat.Action create(Context context, SendMessageParams params, NotificationType notificationType, int notificationId) {
            PendingIntent pendingIntent = PendingIntent.getService(
                    context,
                    params.getUniqMessageId().hashCode(),
                    new Intent("tormail.mail.ru.RETRY_MAIL")
                            .putExtra("params_id", params.getSendParamsId())
                            .putExtra("notification_type", notificationType)
                            .putExtra("account", params.getLogin())
                            .putExtra("notification_id", notificationId)
                            .setPackage(context.getPackageName()),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            return new NotificationCompat.Action.Builder(
                    R.drawable.ic_notification_try_again,
                    context.getString(R.string.retry),
                    pendingIntent).build();
        }
    };

    /**
     * Every constant implements this. The notification type passed in is written into the intent
     * so the handling service knows which kind of notification the tap came from.
     */
    public abstract NotificationCompat.Action create(Context context, SendMessageParams params, NotificationType notificationType, int notificationId);
}

/*
 * Builds the system notification for a message that is being sent, waiting to be sent or has
 * failed. Each constant fills a NotificationCompat.Builder and attaches NotificationAction buttons
 * through addActionsToBuilder. It then stamps an ordering time, snapshots the builder as the
 * public version and wraps it in BigTextStyle. Shared helpers derive the body text from the first
 * recipient across To, Cc and Bcc, a count of the rest and the subject. Each constant passes
 * itself into the actions so their intents record the notification kind.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;

import tormail.mail.ru.R;

import unnamed.AddressListParser;
import unnamed.NotificationParams;
import unnamed.ParsedAddress;
import unnamed.SendMessageParams;

public enum NotificationType {
    ERROR {
        @Override
        public Notification build(Context context, SendMessageParams params, NotificationParams notificationParams, int notificationId) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_status_bar_error);
            builder.setColor(context.getResources().getColor(R.color.contrast_primary));
            // Draft saving and message sending use different failure titles; SENDING and WAITING
            // make the same choice.
            int title = notificationParams.isDraft() ? R.string.notification_draft_sending_error : R.string.notification_sending_error;

            CharSequence contentText;
            // A specific error message, when present, replaces the usual recipients and subject
            // line.
            if(TextUtils.isEmpty(notificationParams.getErrorMessage())) {
                contentText = getNotificationSubText(context, params);
            }
            else {
                contentText = notificationParams.getErrorMessage();
            }

            builder.setContentTitle(context.getString(title));
            builder.setContentText(contentText);

            builder.setSubText(params.getLogin());

            List<NotificationAction> actions = new ArrayList<>(getBaseActions(params));

            // Retry is offered unless the caller disables it, appended after the cancel button
            // from getBaseActions.
            if (!notificationParams.isRetryDisabled()) {
                actions.add(NotificationAction.RETRY);
            }

            // On an access error, tapping opens the access check and dismisses the notification;
            // no action buttons are attached in this branch.
            if (notificationParams.isAccessError()) {
                builder.setContentIntent(createCheckAccessIntent(context, params.getLogin()));
                builder.setAutoCancel(true);
            } else {
                if (notificationParams.isRetryOnClick()) {
                    NotificationAction retryAction = NotificationAction.RETRY;
                    // Reuses RETRY's PendingIntent as the tap target; the RETRY button added below
                    // has the same request code and action, so both resolve to one PendingIntent.
                    builder.setContentIntent(retryAction.create(context, params, this, notificationId).getActionIntent());
                }

                addActionsToBuilder(context, params, builder, actions, notificationId);
            }

            addTimeToNotification(builder, params.getSendParamsId());

            // Built before the BigTextStyle is applied, so the public version keeps only the plain
            // title and text.
            builder.setPublicVersion(builder.build());
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
            bigTextStyle.setBigContentTitle(context.getString(title));
            bigTextStyle.bigText(contentText);
            bigTextStyle.setSummaryText(params.getLogin());

            return bigTextStyle.build();
        }
    },
    SENDING {
        @Override
        public Notification build(Context context, SendMessageParams params, NotificationParams notificationParams, int notificationId) {
            int titleResource = notificationParams.isDraft() ? R.string.mapp_save_draft_progress : R.string.notification_sending_message;

            NotificationCompat.Builder builder;
            // A builder supplied by the caller is reused so repeated progress updates change one
            // notification. Buttons are added only to a fresh builder, because addAction appends
            // and reuse would pile up duplicates.
            if (notificationParams.getBuilder() == null) {
                builder = new NotificationCompat.Builder(context);

                addActionsToBuilder(context, params, builder, getBaseActions(params), notificationId);

            } else {
                builder = notificationParams.getBuilder();
            }

            builder.setSmallIcon(R.drawable.ic_status_bar_send);
            builder.setColor(context.getResources().getColor(R.color.contrast_primary));
            builder.setContentTitle(context.getString(titleResource));
            builder.setContentText(getNotificationSubText(context, params));
            builder.setOngoing(true);
            // With onlyAlertOnce, progress updates on the same notification don't sound or vibrate
            // again.
            builder.setOnlyAlertOnce(true);
            // A max of 0 shows an indeterminate bar; max 100 with progress 40 shows 40% filled.
            builder.setProgress(notificationParams.getProgressMax(), notificationParams.getProgress(), notificationParams.getProgressMax() == 0);

            addTimeToNotification(builder, params.getSendParamsId());

            builder.setPublicVersion(builder.build());
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
            bigTextStyle.setBigContentTitle(context.getString(titleResource));
            bigTextStyle.bigText(getNotificationSubText(context, params));
            bigTextStyle.setSummaryText(params.getLogin());

            return bigTextStyle.build();
        }
    },
    WAITING {
        @Override
        public Notification build(Context context, SendMessageParams params, NotificationParams notificationParams, int notificationId) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_status_bar_send);
            builder.setColor(context.getResources().getColor(R.color.contrast_primary));
            int titleRes = notificationParams.isDraft() ? R.string.notification_waiting_for_send_draft : R.string.notification_waiting_for_send;
            builder.setContentTitle(context.getString(titleRes));
            CharSequence contentText = getNotificationSubText(context, params);
            builder.setContentText(contentText);
            builder.setOngoing(true);

            // A waiting message always offers retry next to its cancel button.
            ArrayList<NotificationAction> actions = getBaseActions(params);
            actions.add(NotificationAction.RETRY);

            addActionsToBuilder(context, params, builder, actions, notificationId);

            addTimeToNotification(builder, params.getSendParamsId());

            builder.setPublicVersion(builder.build());
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
            bigTextStyle.setBigContentTitle(context.getString(titleRes));
            bigTextStyle.bigText(contentText);
            bigTextStyle.setSummaryText(params.getLogin());

            return bigTextStyle.build();
        }

    };

    public abstract Notification build(Context context, SendMessageParams params, NotificationParams notificationParams, int notificationId);

    /**
     * Returns a new mutable list each time so callers can append RETRY: REDIRECT messages get
     * CANCEL, all other send types get CANCEL_WITH_EDIT.
     */
    public ArrayList<NotificationAction> getBaseActions(SendMessageParams params) {
        ArrayList<NotificationAction> actions = new ArrayList<>();
        if (params.getSendMessageType() == SendMessageType.REDIRECT) {
            actions.add(NotificationAction.CANCEL);
        } else {
            actions.add(NotificationAction.CANCEL_WITH_EDIT);
        }
        return actions;
    }

    private static PendingIntent createCheckAccessIntent(Context context, String login) {
        // The request code is the login's hash, giving one access-check intent per account.
        // Starting an activity from a notification needs FLAG_ACTIVITY_NEW_TASK because there is
        // no calling activity task.
        return PendingIntent.getActivity(context, login.hashCode(),
                SplashScreenActivity.createSplashIntent(context).setAction("check_access")
                        .putExtra("account_login", login)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setPackage(context.getPackageName()),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Concatenates To, Cc and Bcc in that order without removing duplicates, so the first entry
     * comes from the first non-empty field.
     */
    protected List<String> getToAdresses(SendMessageParams params) {
        List<String> mNotNullToAdresses = new ArrayList<>();

        if (!TextUtils.isEmpty(params.getTo())) {
            mNotNullToAdresses.addAll(parseAdressesString(params.getTo()));
        }

        if (!TextUtils.isEmpty(params.getCc())) {
            mNotNullToAdresses.addAll(parseAdressesString(params.getCc()));
        }

        if (!TextUtils.isEmpty(params.getBcc())) {
            mNotNullToAdresses.addAll(parseAdressesString(params.getBcc()));
        }

        return mNotNullToAdresses;
    }

    /**
     * Entries whose email is null are dropped; the display string, not the bare address, is kept.
     */
    protected List<String> parseAdressesString(final String adressesString) {
        List<String> mNotNullToAdresses = new ArrayList<>();

        if (!TextUtils.isEmpty(adressesString)) {
            List<ParsedAddress> addresses = Arrays.asList(AddressListParser.parse(adressesString));
            for (ParsedAddress address : addresses) {
                if (address.getEmail() != null) {
                    mNotNullToAdresses.add(address.getDisplayString());
                }
            }
        }
        return mNotNullToAdresses;
    }

    protected CharSequence getNotificationSubText(Context context, SendMessageParams params) {
        List<String> toAddresses = getToAdresses(params);
        String subject = params.getSubject();
        String accTo = "";
        // Example: three recipients give the first one's display string plus " " and the
        // "and_more" string filled with "2"; one recipient gives just that string, none gives "".
        if (toAddresses.size() > 0) {
            accTo += toAddresses.get(0);
        }
        if (toAddresses.size() > 1) {
            accTo += " " + context.getString(R.string.and_more, String.valueOf(toAddresses.size() - 1));
        }
        accTo = TextUtils.htmlEncode(accTo);
        // An empty subject is shown as the empty-subject placeholder.
        if (TextUtils.isEmpty(subject)) {
            subject = context.getString(R.string.mailbox_mailmessage_empty_subject);
        }
        subject = TextUtils.htmlEncode(subject);
        return Html.fromHtml(context.getString(R.string.notification_multiple_line, accTo, subject));
    }

    protected void addActionsToBuilder(Context context, SendMessageParams params, NotificationCompat.Builder builder, List<NotificationAction> actions, int notificationId) {
        // Each action is created twice, once for the phone and once for the wearable extender;
        // with the same request code and action both end up as one PendingIntent.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
        for (NotificationAction action : actions) {
            builder.addAction(action.create(context, params, this, notificationId));
            wearableExtender.addAction(action.create(context, params, this, notificationId));
        }
        builder.extend(wearableExtender);
    }

    protected void addTimeToNotification(NotificationCompat.Builder builder, long sendParamsId) {
        // The time is hidden and used only as a sort key: Integer.MAX_VALUE minus the id, so a
        // larger id gives a smaller value. For example, ids 10 and 11 give 2147483637 and
        // 2147483636.
        builder.setWhen(Integer.MAX_VALUE - sendParamsId);
        builder.setShowWhen(false);
    }
}

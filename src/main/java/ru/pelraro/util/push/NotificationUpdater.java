/*
 * Builds one notification per account from the pushes stored for it in the database.
 * updateNotificationsBar reads the pushes, drops the ones just removed, pairs each with its folder
 * through a grouping command, and builds either a single-message or an inbox-style notification;
 * with no pushes left it cancels the notification instead. Privacy, vibration and sound
 * preferences are read each time a notification is built, so a change applies at the next update.
 * The notification id and all pending-intent request codes come from the profile id's hash. The
 * same id is used for notify and cancel, so each account's notification replaces itself.
 */
package ru.pelraro.util.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.service.MailServiceImpl;
import ru.pelraro.mailbox.cmd.database.GetPushDbCommandInProfile;
import ru.pelraro.mailbox.cmd.database.GroupPushAndFoldersCommand;
import ru.pelraro.mailbox.cmd.database.PushDbCommandBase;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.CommandFactory;
import unnamed.CommandStatusUtils;
import unnamed.NewMailPushQueryCommand;

/**
 * Builds the new-mail notification of an account from the pushes stored for it: one message is
 * shown with its sender, subject and snippet and the actions on it (delete, archive, spam, voice
 * reply); several are shown as an inbox-style list. Each account has one notification; it is
 * cancelled when no push of the account is left.
 */
@LogConfig(logLevel = Level.D, logTag = "NotificationUpdater")
public class NotificationUpdater {

    /**
     * When these keys are unset, vibration defaults to on and both privacy settings default to
     * off.
     */
    static final String PREF_VIBRATION = "push_vibration";
    static final String PREF_PRIVACY_SENDER = "push_privacy_sender";
    static final String PREF_PRIVACY_SUBJECT = "push_privacy_subject";

    /**
     * Actions sent to MailServiceImpl. Each intent carries the profile id as "account" and the
     * message ids as "mails".
     */
    static final String ACTION_REMOVE = "ru.pelraro.mailapp.service.REMOVE_MAIL";
    static final String ACTION_MARK_SPAM = "ru.pelraro.mailapp.service.MARK_SPAM_MAIL";
    static final String ACTION_ARCHIVE = "ru.pelraro.mailapp.service.ARCHIVE_MAIL";
    static final String ACTION_REPLY = "ru.pelraro.mailapp.service.REPLY_MAIL";
    static final String ACTION_MARK_READ = "ru.pelraro.mailapp.service.MARK_READ_MAIL";
    static final String ACTION_FLAG = "ru.pelraro.mailapp.service.MARK_FLAG_MAIL";

    /**
     * Lines shown in the inbox-style notification of several messages.
     */
    private static final int MAX_LINES = 5;

    private final Context mContext;

    public NotificationUpdater(Context context) {
        // Only the application context is kept, so this object holds no Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Shows the notification of the account as its stored pushes make it, or cancels it when there
     * are none. With showNotificationOnly the notification is changed silently (no sound, no
     * vibration). Pushes in removedPushes are left out, as they were just removed.
     */
    public void updateNotificationsBar(String profileId, boolean showNotificationOnly, List<NewMailPush> removedPushes) {
        // The database commands run synchronously through execute(), so this method blocks its
        // calling thread until the notification is posted or cancelled.
        List<NewMailPush> pushes = selectPushes(profileId, removedPushes);
        if (pushes.isEmpty()) {
            // A failed query also ends up here, because selectPushes then returns an empty list.
            getNotificationManager().cancel(getNotificationId(profileId));
            return;
        }
        List<Entity.FolderAndPush> folderAndPushes = groupWithFolders(profileId, pushes);
        Notification notification = buildNotification(profileId, folderAndPushes, showNotificationOnly);
        getNotificationManager().notify(getNotificationId(profileId), notification);
    }

    /**
     * True when no push belongs to a thread of several messages.
     */
    public boolean isAllSingleMessageInThreads(List<Entity.FolderAndPush> folderAndPushes) {
        // An empty list returns true.
        for (Entity.FolderAndPush folderAndPush : folderAndPushes) {
            if (folderAndPush.getPush().isThreadHasMultipleMessages()) {
                return false;
            }
        }
        return true;
    }

    public static int getNotificationId(String profileId) {
        // Clears the bit of value 0x20000000 in the hash and keeps all the others, the sign
        // included. For example, a hash of 0x20000001 gives 1. Two profiles whose hashes differ
        // only in that bit get the same id.
        return profileId.hashCode() & ~0x20000000;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A failed query or a null list yields no pushes. Removed pushes are then matched by message
     * id alone. For example, stored m1, m2 and m3 with m2 removed leave m1 and m3.
     */
    private List<NewMailPush> selectPushes(String profileId, List<NewMailPush> removedPushes) {
        GetPushDbCommandInProfile command = new GetPushDbCommandInProfile(mContext,
                new PushDbCommandBase.ProfileParams(profileId), new NewMailPushQueryCommand());
        Object response = CommandFactory.create(command).execute();
        List<NewMailPush> pushes = new ArrayList<>();
        if (CommandStatusUtils.statusOK(response)) {
            List<NewMailPush> stored = ((AsyncDbHandler.CommonResponse<NewMailPush, String>) response).getList();
            if (stored != null) {
                pushes.addAll(stored);
            }
        }
        if (removedPushes != null && !removedPushes.isEmpty()) {
            Set<String> removedIds = new HashSet<>();
            for (NewMailPush removed : removedPushes) {
                removedIds.add(removed.getMessageId());
            }
            List<NewMailPush> left = new ArrayList<>();
            for (NewMailPush push : pushes) {
                if (!removedIds.contains(push.getMessageId())) {
                    left.add(push);
                }
            }
            pushes = left;
        }
        return pushes;
    }

    /**
     * When the grouping command fails or returns no object, each push is paired with a null
     * folder, in the same order as the input.
     */
    private List<Entity.FolderAndPush> groupWithFolders(String profileId, List<NewMailPush> pushes) {
        GroupPushAndFoldersCommand command = new GroupPushAndFoldersCommand(mContext,
                new GroupPushAndFoldersCommand.GroupParams(pushes, profileId));
        Object response = CommandFactory.create(command).execute();
        if (CommandStatusUtils.statusOK(response)) {
            Object grouped = ((AsyncDbHandler.CommonResponse<?, ?>) response).getObj();
            if (grouped != null) {
                // The cast is unchecked. The list and its order are taken as the command returns
                // them.
                return (List<Entity.FolderAndPush>) grouped;
            }
        }
        List<Entity.FolderAndPush> result = new ArrayList<>();
        for (NewMailPush push : pushes) {
            result.add(new Entity.FolderAndPush(null, push));
        }
        return result;
    }

    private Notification buildNotification(String profileId, List<Entity.FolderAndPush> folderAndPushes,
                                           boolean showNotificationOnly) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        // The first entry's push gives the notification time and, when it is the only entry, its
        // content. The list is never empty here, because updateNotificationsBar returns early on
        // no pushes.
        NewMailPush latest = folderAndPushes.get(0).getPush();
        // decodeResource may return null, in which case the notification goes without a large
        // icon.
        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_notification_app);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        // The group is the profile id, and the number is the count of messages shown. Both the
        // content and delete intents are tied to this account's notification id.
        builder.setSmallIcon(R.drawable.ic_status_bar)
                .setColor(ShowNotificationTask.COLOR)
                .setWhen(latest.getTimestamp())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setNumber(folderAndPushes.size())
                .setCategory(NotificationCompat.CATEGORY_EMAIL)
                .setGroup(profileId)
                .setContentIntent(createOpenFolderIntent(profileId, getCommonFolderId(folderAndPushes)))
                .setDeleteIntent(createDeleteIntent(profileId));

        if (folderAndPushes.size() == 1) {
            fillSingle(builder, profileId, latest);
        } else {
            fillMultiple(builder, profileId, folderAndPushes);
        }

        // A silent update sets no sound, vibration or lights, and setOnlyAlertOnce keeps a
        // notification that is already shown from alerting again.
        if (!showNotificationOnly) {
            applyAlerts(builder);
        } else {
            builder.setOnlyAlertOnce(true);
        }
        return builder.build();
    }

    private void fillSingle(NotificationCompat.Builder builder, String profileId, NewMailPush push) {
        CharSequence sender = getSender(push);
        CharSequence subject = getSubject(push);
        builder.setContentTitle(sender)
                .setContentText(subject)
                .setSubText(profileId);
        // Hiding subjects also hides the snippet, because the expanded text is built only when
        // subjects are shown and the snippet is not empty.
        if (!isSubjectHidden() && !TextUtils.isEmpty(push.getSnippet())) {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(subject + "\n" + push.getSnippet())
                    .setBigContentTitle(sender));
        }
        // All actions of the single-message notification act on just this message id.
        String[] mails = new String[]{push.getMessageId()};
        builder.addAction(0, mContext.getString(R.string.delete), createMailAction(ACTION_REMOVE, profileId, mails));
        // The archive action appears only when archiving is enabled in settings.
        if (BaseSettingsActivity.isArchiveEnabled(mContext)) {
            builder.addAction(0, mContext.getString(R.string.archive), createMailAction(ACTION_ARCHIVE, profileId, mails));
        }
        builder.addAction(0, mContext.getString(R.string.mapp_mark_as_spam), createMailAction(ACTION_MARK_SPAM, profileId, mails));
        builder.addAction(0, mContext.getString(R.string.notification_action_mark_read), createMailAction(ACTION_MARK_READ, profileId, mails));
        builder.addAction(0, mContext.getString(R.string.notification_action_flag), createMailAction(ACTION_FLAG, profileId, mails));
        // The voice reply is attached only through the WearableExtender. Its text arrives under
        // EXTRA_VOICE_REPLY, and it is not added to the phone's own action list.
        RemoteInput remoteInput = new RemoteInput.Builder(ShowNotificationTask.EXTRA_VOICE_REPLY)
                .setLabel(mContext.getString(R.string.mailbox_reply_all_to_sender))
                .build();
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(0,
                mContext.getString(R.string.mailbox_reply_all_to_sender),
                createMailAction(ACTION_REPLY, profileId, mails))
                .addRemoteInput(remoteInput)
                .build();
        builder.extend(new NotificationCompat.WearableExtender().addAction(replyAction));
    }

    private void fillMultiple(NotificationCompat.Builder builder, String profileId, List<Entity.FolderAndPush> folderAndPushes) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        List<String> senders = new ArrayList<>();
        String[] mails = new String[folderAndPushes.size()];
        for (int i = 0; i < folderAndPushes.size(); i++) {
            NewMailPush push = folderAndPushes.get(i).getPush();
            mails[i] = push.getMessageId();
            // Senders are deduplicated by the text shown. With senders hidden, every entry shows
            // the app name, so the content text is that name once.
            String sender = getSender(push).toString();
            if (!senders.contains(sender)) {
                senders.add(sender);
            }
            // Only the first MAX_LINES messages are listed, but all of them count. For example,
            // with 7 messages there are 5 lines, the summary reads "7", and mails holds all 7 ids,
            // so delete and mark-read act on every one.
            if (i < MAX_LINES) {
                // Sender and subject are HTML-escaped before being put into the formatted line, so
                // markup characters in them show literally.
                style.addLine(Html.fromHtml(mContext.getString(R.string.notification_multiple_line,
                        TextUtils.htmlEncode(sender), TextUtils.htmlEncode(getSubject(push).toString()))));
            }
        }
        String title = profileId;
        String text = TextUtils.join(", ", senders);
        style.setBigContentTitle(title).setSummaryText(String.valueOf(folderAndPushes.size()));
        builder.setContentTitle(title)
                .setContentText(text)
                .setStyle(style);
        // A multi-message notification offers only delete and mark-read, both acting on every
        // listed id.
        builder.addAction(0, mContext.getString(R.string.delete), createMailAction(ACTION_REMOVE, profileId, mails));
        builder.addAction(0, mContext.getString(R.string.notification_action_mark_read), createMailAction(ACTION_MARK_READ, profileId, mails));
    }

    private void applyAlerts(NotificationCompat.Builder builder) {
        // Lights are always requested. Vibration is added unless the preference turns it off.
        int defaults = NotificationCompat.DEFAULT_LIGHTS;
        if (getPreferences().getBoolean(PREF_VIBRATION, true)) {
            defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }
        builder.setDefaults(defaults);
        NotificationSound notificationSound = new NotificationSound();
        NotificationSound.Sound sound = notificationSound.getSound(mContext);
        // A picked file whose stored copy is missing or unreadable falls back to the default
        // sound. EMPTY yields a null URI, and then no sound is set.
        if (sound == NotificationSound.Sound.FILE && !notificationSound.verifySoundFile(mContext)) {
            sound = notificationSound.getDefaultSound(mContext);
        }
        Uri soundUri = notificationSound.getSoundUri(mContext, sound);
        if (soundUri != null) {
            builder.setSound(soundUri);
        }
    }

    /**
     * Returns the shared folder when every push is in the same one, and the inbox otherwise. For
     * example, folders 5 and 5 give 5, while 5 and 7 give the inbox. The list must not be empty,
     * because get(0) is read first.
     */
    private long getCommonFolderId(List<Entity.FolderAndPush> folderAndPushes) {
        long folderId = folderAndPushes.get(0).getPush().getFolderId();
        for (Entity.FolderAndPush folderAndPush : folderAndPushes) {
            if (folderAndPush.getPush().getFolderId() != folderId) {
                return MailBoxFolder.FOLDER_ID_INBOX;
            }
        }
        return folderId;
    }

    private CharSequence getSender(NewMailPush push) {
        // The app name replaces the sender when senders are hidden or the sender is empty.
        return isSenderHidden() || TextUtils.isEmpty(push.getSender())
                ? mContext.getString(R.string.app_name) : push.getSender();
    }

    private CharSequence getSubject(NewMailPush push) {
        // A hidden or null subject becomes an empty string.
        return isSubjectHidden() || push.getSubject() == null ? "" : push.getSubject();
    }

    private boolean isSenderHidden() {
        return getPreferences().getBoolean(PREF_PRIVACY_SENDER, false);
    }

    private boolean isSubjectHidden() {
        return getPreferences().getBoolean(PREF_PRIVACY_SUBJECT, false);
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private PendingIntent createOpenFolderIntent(String profileId, long folderId) {
        Intent intent = new Intent(mContext.getString(R.string.action_show_push_message_in_folder));
        intent.setPackage(mContext.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("profile_id", profileId);
        intent.putExtra(ShowNotificationTask.EXTRA_FOLDER_ID, folderId);
        intent.putExtra(ShowNotificationTask.EXTRA_FROM_PUSH, true);
        // The request code equals the notification id, and FLAG_UPDATE_CURRENT replaces the extras
        // of an existing pending intent with that code. The account's open intent therefore always
        // carries the latest folder.
        return PendingIntent.getActivity(mContext, getNotificationId(profileId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Swiping the notification away forgets the account's pushes.
     */
    private PendingIntent createDeleteIntent(String profileId) {
        // Only the account id is put in the intent, so NotificationCleanerFactory.getCleaner picks
        // its whole-account cleaner for it.
        Intent intent = new Intent(ShowNotificationTask.ACTION_DELETE_NOTIFICATIONS);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(ShowNotificationTask.EXTRA_ACCOUNT_ID, profileId);
        return PendingIntent.getService(mContext, getNotificationId(profileId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * An action of {@link MailServiceImpl} on the given messages; each action and account gets its
     * own request code so the intents don't replace each other.
     */
    private PendingIntent createMailAction(String action, String profileId, String[] mails) {
        Intent intent = new Intent(mContext, MailServiceImpl.class);
        intent.setAction(action);
        intent.putExtra("account", profileId);
        intent.putExtra("mails", mails);
        // Each action and account pair gets its own code, so FLAG_UPDATE_CURRENT doesn't overwrite
        // one action's message ids with another's. Integer overflow here just wraps around, and
        // the result still works as a request code.
        int requestCode = 31 * getNotificationId(profileId) + action.hashCode();
        return PendingIntent.getService(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

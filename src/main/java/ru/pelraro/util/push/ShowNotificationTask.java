/*
 * Turns push intents into mail notification work: onHandleIntent dispatches on the action to show
 * a new-mail push, apply an unread counter, clear notifications (optionally followed by a sync
 * request), or refresh every stored account's notifications. New-mail pushes go through
 * updateOnPush, which resolves the profile, checks do-not-disturb, authorization and push
 * settings, stores the push and the message, waits briefly for the body, then asks
 * NotificationUpdater to redraw the bar. onCreate must run before any handler, since it builds the
 * updater, cleaner factory and listener they share. Static helpers post and cancel per-profile
 * error notifications and build clear intents through ClearNotificationConfig, and
 * GcmAvailableStatusListener reports registration failures once per change of state.
 */
package ru.pelraro.util.push;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.Locator;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.PushSettingsActivity;
import ru.pelraro.mailbox.cmd.database.InsertMailMessageFromPushCommand;
import ru.pelraro.mailbox.cmd.database.InsertPushCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailboxProfileCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.AccountManagerWrapperProvider;
import unnamed.AccountManagerWrapper;
import unnamed.GetMailMessageCmd;
import unnamed.SyncBatchCommand;
import unnamed.CommandStatusUtils;
import unnamed.CommandFactory;

@LogConfig(logTag = "ShowNotificationTask", logLevel = Level.V)
public class ShowNotificationTask extends SafeInitIntentService {

    /**
     * Bit set on every per-profile error notification id: getErrorNotificationId ORs it with the
     * profile id hash, while the private showErrorNotification overload posts under the bare mask.
     */
    private static final int NOTIFICATION_MAIL_ACTION_ERROR_MASK = 0x20000000;

    /**
     * Actions matched in onHandleIntent; an intent with any other action is ignored there.
     */
    public static final String ACTION_SHOW_NOTIFICATIONS = "ru.pelraro.service.ShowNotificationTask";
    /**
     * The push is read back with getSerializableExtra and cast to NewMailPush or CountPush
     * according to the action, so a push of the wrong type fails with ClassCastException.
     */
    public static final String EXTRA_PUSH_MESSAGE = "pushMessage";
    public static final String EXTRA_FROM_PUSH = "from_push";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    /**
     * In clear intents this key holds a String array of message ids, as put by getClearIntent.
     */
    public static final String EXTRA_MESSAGE_IDS = "message_id";
    public static final String EXTRA_THREAD_ID = "thread_id";
    public static final String EXTRA_FOLDER_ID = "folder_id";
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    public static final String ACTION_UPDATE_NOTIFICATIONS = "ru.pelraro.service.UpdateNotificationTask";
    public static final String ACTION_DELETE_NOTIFICATION_FROM_PUSH = "ru.pelraro.service.DeleteNotificationFromPushTask";
    public static final String ACTION_REFRESH_NOTIFICATIONS = "ru.pelraro.service.RefreshNotificationTask";
    public static final String ACTION_DELETE_NOTIFICATIONS = "ru.pelraro.service.DeleteNotificationsTask";

    /**
     * Seconds loadMessageContent waits for the body request; when the wait runs out, the
     * notification bar is updated anyway.
     */
    private static final long BODY_REQUEST_TIMEOUT = 10L;
    public static final int COLOR = Color.BLACK;

    /**
     * Built in onCreate and shared by the handlers, by the cleaners that mCleanerFactory makes,
     * and by isAllSingleMessageInThreads.
     */
    private NotificationUpdater mNotificationUpdater;
    private NotificationCleanerFactory mCleanerFactory;

    /**
     * Called for each non-null new-mail push, after updateOnPush has run for it.
     */
    private ShowNotificationTaskListener mShowNotificationTaskListener;

    public ShowNotificationTask() {
        super(ShowNotificationTask.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The updater is created first because the cleaner factory is handed it.
        mNotificationUpdater = createNotificationUpdater();
        mCleanerFactory = new NotificationCleanerFactory(getApplicationContext(), mNotificationUpdater);
        mShowNotificationTaskListener = Locator.from(getApplicationContext()).locate(ShowNotificationTaskListener.class);
    }

    /**
     * Called once from onCreate; an override must return a non-null updater because every
     * notification path uses it.
     */
    @NonNull
    protected NotificationUpdater createNotificationUpdater() {
        return new NotificationUpdater(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing action does nothing.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_SHOW_NOTIFICATIONS:
                    // A show request without a push extra is dropped.
                    if (intent.hasExtra(EXTRA_PUSH_MESSAGE)) {
                        handleNewMessagePush((NewMailPush) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE));
                    }
                    break;
                case ACTION_UPDATE_NOTIFICATIONS:
                    if (intent.hasExtra(EXTRA_PUSH_MESSAGE)) {
                        // Database or interrupt failures while applying the counter end the intent
                        // with nothing logged or retried.
                        try {
                            handleCounter((CountPush) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE));
                        } catch (SQLException | InterruptedException e) {

                        }

                    }
                    break;
                case ACTION_DELETE_NOTIFICATIONS:
                    handleClearNotifications(intent);
                    break;
                // Clears first; handleSyncOnPush then ignores the intent and syncs the current
                // mailbox profile.
                case ACTION_DELETE_NOTIFICATION_FROM_PUSH:
                    handleClearNotifications(intent);
                    handleSyncOnPush();
                    break;
                case ACTION_REFRESH_NOTIFICATIONS:
                    onRefreshNotifications();
                    break;
            }
        }
    }

    /**
     * Three cases, checked in order: a total counter of 0 clears notifications and zeroes the
     * unread count of every account of the app's type; otherwise a per-account counter of 0 does
     * the same for the push's profile only; otherwise that account's count is stored and, if push
     * is enabled, the bar is redrawn. Example: counter 3 with account counter 0 clears only that
     * profile; counter 3 with account counter 2 stores 2 and redraws.
     */
    private void handleCounter(CountPush pushMessage) throws SQLException, InterruptedException {
        Account[] accounts = Authenticator.getAccountManagerWrapper(getApplication()).getAccountsByType("tormail.pelraro.ru");
        CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
        if (pushMessage.getCounter() == 0) {
            for (Account account : accounts) {
                handleDeleteNotification(account.name);
                dataManager.setUnreadCount(this, account.name, 0);
            }
        } else {
            if (pushMessage.getCounterAccount() == 0) {
                handleDeleteNotification(pushMessage.getProfileId());
                dataManager.setUnreadCount(this, pushMessage.getProfileId(), 0);
            } else {
                dataManager.setUnreadCount(this, pushMessage.getProfileId(), pushMessage.getCounterAccount());
                if (BaseSettingsActivity.isPushEnabled(this)) {
                    updateOnPush(pushMessage);
                }
            }
        }
    }

    /**
     * The factory chooses the cleaner for this intent; clearing failures are dropped so the intent
     * still completes.
     */
    private void handleClearNotifications(Intent intent) {
        NotificationCleaner cleaner = mCleanerFactory.getCleaner(intent);
        try {
            cleaner.clear();
        } catch (SQLException | InterruptedException e) {

        }
    }

    /**
     * The argument is an account name or profile id, handed to the base cleaner to clear that
     * account's notifications.
     */
    private void handleDeleteNotification(String pushMessage) throws SQLException, InterruptedException {
        new BaseNotificationCleaner(getApplicationContext(), mNotificationUpdater, pushMessage).clear();
    }

    /**
     * Null pushes are ignored; the listener is called after updateOnPush even when that method
     * returned early.
     */
    private void handleNewMessagePush(NewMailPush pushMessage) {
        if (pushMessage != null) {
            updateOnPush(pushMessage);
            mShowNotificationTaskListener.onNewMailPush(pushMessage, getApplicationContext());
        }
    }

    /**
     * Only the profile of the current mailbox context is synced; with no current profile nothing
     * is requested.
     */
    private void handleSyncOnPush() {
        CommonDataManager commonDataManager = CommonDataManager.from(getApplicationContext());
        MailboxProfile profile = commonDataManager.getMailboxContext().getProfile();
        if (profile != null) {
            Account account = new Account(profile.getLogin(), "tormail.pelraro.ru");
            String authority = "tormail.mail.ru.offline";
            commonDataManager.requestSync(account, authority, createSyncBundle());
        }
    }

    /**
     * The manual and expedited flags ask the sync framework to run at once rather than wait; the
     * sync type string follows the threads setting.
     */
    private Bundle createSyncBundle() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        if (BaseSettingsActivity.isThreadsEnabled(getApplicationContext())) {
            extras.putString("sync_type_extra", "sync_type_push_threads");
        } else {
            extras.putString("sync_type_extra", "sync_type_push_messages");
        }
        return extras;
    }

    /**
     * A profile missing from the database leads to unregistering that id and logging, with no
     * further work. When notifications are allowed, a NewMailPush is stored first as a push and
     * only then as a message, since the && skips the message insert when the push insert failed;
     * either failure logs and returns before the bar is touched. For a CountPush
     * showNotificationOnly stays true.
     */
    private void updateOnPush(PushMessage message) {
        String profileId = message.getProfileId();
        MailboxProfile pushProfile = getPushProfile(profileId);
        if (pushProfile == null) {
            tryUnregisterFromPush(profileId);
            sendPushReceivedButNotShow("profileInPush == null");
            return;
        }

        AccountManagerWrapper accountManagerWrapper = ((AccountManagerWrapperProvider) getApplication()).getAccountManagerWrapper();
        if (needUpdateNotificationBar(accountManagerWrapper, pushProfile.getLogin())) {
            boolean showNotificationOnly = true;
            if (message instanceof NewMailPush) {
                NewMailPush newMailPush = (NewMailPush) message;
                if (!(insertNewMailPush(newMailPush)
                        && insertMailInDB(newMailPush))) {
                    sendPushReceivedButNotShow("!insertMailInDB fail");
                    return;
                }

                // True only when do-not-disturb is on and the current time falls inside the silent
                // window.
                showNotificationOnly = isSilentPush();
                BaseMailboxContext mailboxContext = new BaseMailboxContext(pushProfile);
                mailboxContext.setFolder(newMailPush.getFolderId());
                // Blocks up to BODY_REQUEST_TIMEOUT seconds so the body may be stored before the
                // bar is redrawn.
                loadMessageContent(mailboxContext, newMailPush.getMessageId(), profileId);
            }
            // A fresh empty list is passed here; ThreadNotificationCleaner passes the pushes it
            // removed instead.
            mNotificationUpdater.updateNotificationsBar(profileId, showNotificationOnly, new ArrayList<>());
        } else {
            // Records why the push was not shown by recomputing each condition of
            // needUpdateNotificationBar.
            String logInfo = "needShowPushNow()= " + needShowPushNow()
                    + " MailboxProfile.isUnauthorized = " + MailboxProfile.isUnauthorized(pushProfile.getLogin(), accountManagerWrapper)
                    + " MailboxProfile.isAccountDeleted" + MailboxProfile.isAccountDeleted(accountManagerWrapper, pushProfile.getLogin())
                    + " BaseSettingsActivity.isPushEnabled()= " + BaseSettingsActivity.isPushEnabled(this);
            sendPushReceivedButNotShow(logInfo);
        }

        // Reached after both the shown and not-shown branches but not after the early returns;
        // with push disabled, the settings of all accounts are sent again.
        if (!BaseSettingsActivity.isPushEnabled(this)) {
            SettingsUtil.sendSettingsAllAccounts(this);
        }
    }

    /**
     * Submits a message fetch for the pushed id under a context set to the push's folder, then
     * waits at most BODY_REQUEST_TIMEOUT seconds; interruption, failure and timeout are all
     * ignored, so the caller goes on in every case.
     */
    private void loadMessageContent(MailboxContext contextForPushedMail, String id, String account) {
        GetMailMessageCmd.GetMailMessageParams params = new GetMailMessageCmd.GetMailMessageParams(id, account);
        GetMailMessageCmd command = new GetMailMessageCmd(getApplicationContext(), contextForPushedMail, params, RequestInitiator.STANDARD);
        Future future = RequestArbitor.from(getApplicationContext()).submit(command);

        try {
            future.get(BODY_REQUEST_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            //ignored
        } catch (ExecutionException e) {
            //ignored
        } catch (TimeoutException e) {
            //ignored
        }

    }

    /**
     * String.valueOf turns a null reason into the text null. Casting to Object keeps the
     * instanceof test legal whatever DetachedContext's type is; when this service is such a
     * context the event is not sent.
     */
    @Analytics
    private void sendPushReceivedButNotShow(String logInfo) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf(logInfo));
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("pushReceivedButNotShow_Error", params);
        }
    }

    private boolean isSilentPush() {
        return BaseSettingsActivity.isDontDisturbEnabled(this) && isTimeInSilentRange(System.currentTimeMillis());
    }

    /**
     * All four must hold: do-not-disturb allows showing now, the account is authorized, it is not
     * deleted, and push is enabled.
     */
    private boolean needUpdateNotificationBar(AccountManagerWrapper accountManagerWrapper, String account) {
        return needShowPushNow()
                && !MailboxProfile.isUnauthorized(account, accountManagerWrapper)
                && !MailboxProfile.isAccountDeleted(accountManagerWrapper, account)
                && BaseSettingsActivity.isPushEnabled(this);
    }

    /**
     * Redraws each database account that passes needUpdateNotificationBar, with
     * showNotificationOnly true and no pushes to drop; unlike updateOnPush it never inserts or
     * fetches anything.
     */
    private void onRefreshNotifications() {
        AccountManagerWrapper accountManagerWrapper = Authenticator.getAccountManagerWrapper(getApplication());
        CommonDataManager commonDataManager = CommonDataManager.from(getApplicationContext());
        for (MailboxProfile mailboxProfile : commonDataManager.getAccountsFromDB()) {
            if (needUpdateNotificationBar(accountManagerWrapper, mailboxProfile.getLogin())) {
                boolean showNotificationOnly = true;
                mNotificationUpdater.updateNotificationsBar(mailboxProfile.getLogin(), showNotificationOnly, new ArrayList<>());
            }
        }
    }

    /**
     * Only the time of day counts, in the default time zone. An end earlier than the start means a
     * window across midnight, matched inclusively at both ends; otherwise the window is exclusive
     * at both ends. Example: 22:00 to 07:00 gives true at 23:30 and at exactly 07:00, false at
     * 12:00; 09:00 to 18:00 gives true at 12:00 and false at exactly 09:00. Equal bounds take the
     * second branch and always return false.
     */
    public static boolean isCurrentTimeInRange(long silentFromTime, long silentToTime, long currentTime) {
        Calendar silentFrom = new GregorianCalendar();
        silentFrom.setTimeInMillis(silentFromTime);

        Calendar silentTo = new GregorianCalendar();
        silentTo.setTimeInMillis(silentToTime);

        Calendar current = new GregorianCalendar();
        current.setTimeInMillis(currentTime);

        // set(year, month, date) changes only the date fields, so each bound keeps its stored
        // hour, minute, second and millisecond.
        silentFrom.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DATE));
        silentTo.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DATE));

        if (silentTo.before(silentFrom)) {
            return !current.after(silentTo) || !current.before(silentFrom);
        } else {
            return current.after(silentFrom) && current.before(silentTo);
        }
    }

    /**
     * With do-not-disturb off a push is always shown; otherwise the chosen mode decides.
     */
    private boolean needShowPushNow() {
        if (BaseSettingsActivity.isDontDisturbEnabled(this)) {
            return needShowInDontDisturbMode(PushSettingsActivity.getDisturbMode(this));
        }
        return true;
    }

    /**
     * SILENT shows at any time, with isSilentPush then deciding showNotificationOnly; DONT_SHOW
     * shows only outside the silent window; any other mode hides the push.
     */
    private boolean needShowInDontDisturbMode(BaseSettingsActivity.PushDisturbMode dontDisturbMode) {

        switch (dontDisturbMode) {
            case SILENT:
                return true;
            case DONT_SHOW:
                return isTimeOutOfSilentRange(System.currentTimeMillis());
            default:
                return false;
        }
    }

    private boolean isTimeOutOfSilentRange(long time) {
        return !isTimeInSilentRange(time);
    }

    /**
     * Reads the stored window bounds on every call, so a changed setting applies to the next push.
     */
    private boolean isTimeInSilentRange(long time) {
        long silentStartTime = BaseSettingsActivity.getSilentStartTime(this);
        long silentEndTime = BaseSettingsActivity.getSilentEndTime(this);
        return isCurrentTimeInRange(silentStartTime, silentEndTime, time);
    }

    /**
     * No stored profile exists for this id, so one is built from the id alone with an empty second
     * argument.
     */
    private void tryUnregisterFromPush(String profileId) {
        MailboxProfile mailboxProfile = new MailboxProfile(profileId, "");
        SettingsUtil.unregisterAccount(getApplicationContext(), mailboxProfile);
    }

    /**
     * Any non-OK status yields null, which updateOnPush treats as an unknown profile.
     */
    @Nullable
    private MailboxProfile getPushProfile(String profileId) {
        MailboxProfile profileInPush = null;
        Object selectProfileResponse = CommandFactory.create(new SelectMailboxProfileCommand(getApplicationContext(), profileId)).execute();
        if (CommandStatusUtils.statusOK(selectProfileResponse)) {
            profileInPush = (MailboxProfile) ((AsyncDbHandler.CommonResponse) selectProfileResponse).getItem();
        }
        return profileInPush;
    }

    /**
     * Example: a profile id whose hashCode is 5 gives 0x20000005, and a hash that already has this
     * bit set is returned unchanged. showErrorNotification and clearActionErrorNotification both
     * use it, so they address the same notification; a null id throws NullPointerException.
     */
    public static int getErrorNotificationId(String profileId) {
        return NOTIFICATION_MAIL_ACTION_ERROR_MASK | profileId.hashCode();
    }

    /**
     * Succeeds only with an OK status and exactly one row reported; a count of 0 or above 1 makes
     * updateOnPush drop the push.
     */
    private boolean insertNewMailPush(NewMailPush newMailPush) {
        Object insertPushDbCommand = CommandFactory.create(new InsertPushCommand(getApplicationContext(), newMailPush)).execute();
        return CommandStatusUtils.statusOK(insertPushDbCommand)
                && ((AsyncDbHandler.CommonResponse) insertPushDbCommand).getCount() == 1;
    }

    /**
     * Submits the insert as a batch command and waits with no time limit. On interruption or
     * execution failure the response stays null and is still passed to statusOK; success also
     * needs a non-null inserted message.
     */
    private boolean insertMailInDB(NewMailPush newPush) {
        InsertMailMessageFromPushCommand insertCommand = new InsertMailMessageFromPushCommand(getApplicationContext(), newPush);
        Object response = null;
        SyncBatchCommand command = new SyncBatchCommand(insertCommand);
        Future future = RequestArbitor.from(getApplicationContext()).submit(command);
        try {
            response = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return CommandStatusUtils.statusOK(response)
                && ((AsyncDbHandler.CommonResponse<MailMessage, ?>) response).getItem() != null;
    }

    /**
     * The request code is the profile id hash, so each profile has its own pending intent;
     * FLAG_UPDATE_CURRENT refreshes its extras such as the folder, and FLAG_ONE_SHOT lets it fire
     * once. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target activity to the top
     * and finishes the activities above it.
     */
    private static PendingIntent getErrorNotificationClickIntent(Context context, String profileId, long folderId) {
        Intent intent = new Intent(context.getString(R.string.action_show_push_message_in_folder));
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("error_push", true);
        intent.putExtra("profile_id", profileId);
        intent.putExtra(EXTRA_FOLDER_ID, folderId);
        return PendingIntent.getActivity(context, profileId.hashCode(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The clear intent carries ACTION_DELETE_NOTIFICATIONS, which onHandleIntent passes to
     * handleClearNotifications.
     */
    public static void clearNotification(ClearNotificationConfig config) {
        config.getContext().startService(config.getClearIntent());
    }

    public static void clearActionErrorNotification(Context context, String profileId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int errorNotificationId = getErrorNotificationId(profileId);
        notificationManager.cancel(errorNotificationId);
    }

    /**
     * Any earlier error for this profile is cancelled first, then the new one is posted under the
     * same id. Tapping it opens the profile's folder through a one-shot intent; lights are set
     * with zero colour and zero times, and the large icon is set only when the resource decodes.
     */
    public static void showErrorNotification(Context context, String title, String text, String profileId, long folderId) {
        clearActionErrorNotification(context, profileId);

        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_app);
        builder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(ShowNotificationTask.getErrorNotificationClickIntent(context, profileId, folderId))
                .setSmallIcon(R.drawable.ic_status_bar)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setLights(0, 0, 0)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = getErrorNotificationId(profileId);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Errors not tied to a profile have no tap action and share the bare mask id, so each one
     * replaces the previous one.
     */
    private static void showErrorNotification(Context context, String title, String text) {
        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_app);
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setLights(0, 0, 0)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_MAIL_ACTION_ERROR_MASK, notification);
    }

    /**
     * Handled by onRefreshNotifications; the package restriction limits delivery to this app's
     * package.
     */
    public static void refreshNotifications(Context context) {
        Intent intent = new Intent();
        intent.setAction(ShowNotificationTask.ACTION_REFRESH_NOTIFICATIONS);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * Delegates to the updater, so it works only after onCreate.
     */
    public boolean isAllSingleMessageInThreads(List<Entity.FolderAndPush> folderAndPushes) {
        return mNotificationUpdater.isAllSingleMessageInThreads(folderAndPushes);
    }

    /**
     * Created only through the Builder; a folderId of -1, a null messageIds or a null threadId
     * means that filter is absent.
     */
    public static final class ClearNotificationConfig {
        private final Context mContext;
        private final String mProfileId;
        private String[] messageIds;
        private long folderId = -1;
        private String threadId;

        private ClearNotificationConfig(Context context, String profileId) {
            mContext = context;
            mProfileId = profileId;
        }

        Context getContext() {
            return mContext;
        }

        /**
         * Adds only the filters that were set, so a receiver finds a missing extra, not a default
         * value, for each unset one; the profile id is always added, even when null.
         */
        Intent getClearIntent() {
            Intent intent = new Intent();
            intent.setAction(ACTION_DELETE_NOTIFICATIONS);
            intent.putExtra(EXTRA_ACCOUNT_ID, mProfileId);
            if (folderId >= 0) {
                intent.putExtra(EXTRA_FOLDER_ID, folderId);
            }
            if (messageIds != null && messageIds.length > 0) {
                intent.putExtra(EXTRA_MESSAGE_IDS, messageIds);
            }
            if (!TextUtils.isEmpty(threadId)) {
                intent.putExtra(EXTRA_THREAD_ID, threadId);
            }
            intent.setPackage(mContext.getPackageName());
            return intent;
        }

        public static class Builder {
            private final Context context;
            private final String profileId;
            private String[] messageIds;
            private long folderId = -1;
            private String threadId;

            public Builder(Context context, String profileId) {
                this.context = context;
                this.profileId = profileId;
            }

            /**
             * Copies the array, so later changes by the caller have no effect; a null array throws
             * NullPointerException.
             */
            public Builder setMessageIds(String[] messageIds) {
                this.messageIds = Arrays.copyOf(messageIds, messageIds.length);
                return this;
            }

            public Builder setFolderId(long folderId) {
                this.folderId = folderId;
                return this;
            }

            public Builder setThreadId(String threadId) {
                this.threadId = threadId;
                return this;
            }

            /**
             * Unset or out-of-range filters stay absent: an empty id array, a negative folder id
             * such as -5, or an empty thread id leave the config at its defaults.
             */
            public ClearNotificationConfig build() {
                ClearNotificationConfig config = new ClearNotificationConfig(context, profileId);

                if (messageIds != null && messageIds.length > 0) {
                    config.messageIds = messageIds;
                }

                if (folderId >= 0) {
                    config.folderId = folderId;
                }

                if (!TextUtils.isEmpty(threadId)) {
                    config.threadId = threadId;
                }

                return config;
            }
        }
    }

    /**
     * Records whether registration with the push transport works and posts an error notification
     * when it fails with a SecurityException, but only on the first failure or when the last
     * stored state was success. Storing false then keeps repeated failures quiet until a success
     * stores true again; other exception types are ignored.
     */
    public static class GcmAvailableStatusListener implements PushMessagesTransport.RegistrationListener {
        private static final String KEY_GCM_ERROR = "gcm_error";

        private final Context mContext;

        private final DefaultPushUpdater.PushHistory mPushHistory;

        public GcmAvailableStatusListener(Context context) {
            mContext = context;
            // The state lives under KEY_GCM_ERROR in SingleFlagHistory's preferences, so it
            // survives process restarts.
            mPushHistory = new SingleFlagHistory(context, KEY_GCM_ERROR);
        }

        @Override
        public void onRegistered() {
            mPushHistory.storeCurrentState(true);
        }

        @Override
        public void onCannotRegister(Exception e) {
            if (e instanceof SecurityException) {
                if (mContext != null) {
                    // No record yet, or success last time: notify and store false; a stored
                    // failure stays silent.
                    if (!mPushHistory.hasRecord() ||
                            mPushHistory.wasAvailableLastTime()) {
                        String title = mContext.getString(R.string.error);
                        String message = mContext.getString(R.string.gcm_registration_error);
                        showErrorNotification(mContext, title, message);
                        mPushHistory.storeCurrentState(false);
                    }
                }
            }
        }

        @Override
        public void onUnregistered() {
            mPushHistory.storeCurrentState(true);
        }

        @Override
        public void onCannotUnregister(Exception e) {
            if (e instanceof SecurityException) {
                if (mContext != null) {
                    // Same rule as onCannotRegister, with the unregistration message; both
                    // callbacks share one flag, so a failure in either silences the other until a
                    // success.
                    if (!mPushHistory.hasRecord() ||
                            mPushHistory.wasAvailableLastTime()) {
                        String title = mContext.getString(R.string.error);
                        String message = mContext.getString(R.string.gcm_unregistration_error);
                        showErrorNotification(mContext, title, message);
                        mPushHistory.storeCurrentState(false);
                    }
                }
            }
        }
    }

}

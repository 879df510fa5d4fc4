/*
 * Turns a clear intent into a NotificationCleaner. The intent's extras decide which cleaner is
 * used, and the account is passed to every one. The message and folder cleaners here first query
 * the stored pushes that match and then delete them through database commands. They keep the rows
 * they found and hand them to NotificationUpdater, which redraws the account's notification
 * silently without them. updateAction depends on deleteAction having run first, because it passes
 * on the list that deleteAction fills.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.GetPushDbCommandByMessageId;
import ru.pelraro.mailbox.cmd.database.GetPushDbCommandInFolder;
import ru.pelraro.mailbox.content.AsyncDbHandler;

import unnamed.CommandFactory;
import unnamed.CommandStatusUtils;
import unnamed.DeleteNewMailPushQueryCommand;
import unnamed.NewMailPushQueryCommand;

/**
 * Picks the cleaner a clear intent asks for: by thread, by messages, by folder, or the whole
 * account (see {@link ShowNotificationTask.ClearNotificationConfig}).
 */
public class NotificationCleanerFactory {

    private final Context mContext;
    private final NotificationUpdater mNotificationUpdater;

    public NotificationCleanerFactory(Context context, NotificationUpdater notificationUpdater) {
        mContext = context;
        mNotificationUpdater = notificationUpdater;
    }

    /**
     * The extras are checked in a fixed order: thread id, then message ids, then folder id, then
     * the whole account. For example, an intent with thread "t1" and two message ids gets the
     * thread cleaner, and its message ids are ignored. The account extra is passed on unchecked
     * and may be null.
     */
    public NotificationCleaner getCleaner(Intent intent) {
        String account = intent.getStringExtra(ShowNotificationTask.EXTRA_ACCOUNT_ID);
        String threadId = intent.getStringExtra(ShowNotificationTask.EXTRA_THREAD_ID);
        String[] messageIds = intent.getStringArrayExtra(ShowNotificationTask.EXTRA_MESSAGE_IDS);
        // A missing folder extra reads as -1, so any id of 0 or more counts as a real folder.
        long folderId = intent.getLongExtra(ShowNotificationTask.EXTRA_FOLDER_ID, -1);
        // An empty thread id string is treated the same as a missing one.
        if (!TextUtils.isEmpty(threadId)) {
            return new ThreadNotificationCleaner(mContext, mNotificationUpdater, account, threadId);
        } else if (messageIds != null && messageIds.length > 0) {
            return new MessagesNotificationCleaner(mContext, mNotificationUpdater, account, messageIds);
        } else if (folderId >= 0) {
            return new FolderNotificationCleaner(mContext, mNotificationUpdater, account, folderId);
        }
        return new BaseNotificationCleaner(mContext, mNotificationUpdater, account);
    }

    /**
     * Clears the pushes of the given messages.
     */
    static class MessagesNotificationCleaner extends BaseNotificationCleaner {
        private final String[] mMessageIds;
        /**
         * Filled across all message ids of one run, so it holds every row found for the given
         * messages.
         */
        private final List<NewMailPush> mPushesForDelete = new ArrayList<>();

        MessagesNotificationCleaner(Context context, NotificationUpdater updater, String account, String[] messageIds) {
            super(context, updater, account);
            mMessageIds = messageIds;
        }

        @Override
        protected void deleteAction() {
            // For each message, the rows are read first and deleted after. Once the delete has
            // run, the rows could no longer be read for the redraw.
            for (String messageId : mMessageIds) {
                GetPushDbCommandByMessageId.MessageIdParams params = new GetPushDbCommandByMessageId.MessageIdParams(mProfileId, messageId);
                Object response = CommandFactory.create(new GetPushDbCommandByMessageId(getContext(), params, new NewMailPushQueryCommand())).execute();
                // A failed query or a null list adds nothing, but the delete below still runs for
                // that message.
                if (CommandStatusUtils.statusOK(response) && ((AsyncDbHandler.CommonResponse) response).getList() != null) {
                    mPushesForDelete.addAll(((AsyncDbHandler.CommonResponse) response).getList());
                }
                CommandFactory.create(new GetPushDbCommandByMessageId(getContext(), params, new DeleteNewMailPushQueryCommand())).execute();
            }
        }

        @Override
        protected void updateAction() {
            // true makes the redraw silent. The deleted rows are left out by message id, even if
            // the database still returned them.
            getNotificationUpdater().updateNotificationsBar(getAccount(), true, mPushesForDelete);
        }
    }

    /**
     * Clears the pushes of one folder.
     */
    static class FolderNotificationCleaner extends BaseNotificationCleaner {
        private final long mFolderId;
        /**
         * Not final, because deleteAction replaces it with the query's own list. If the query
         * fails it stays as this empty list.
         */
        private List<NewMailPush> mPushesForDelete = new ArrayList<>();

        FolderNotificationCleaner(Context context, NotificationUpdater updater, String account, long folderId) {
            super(context, updater, account);
            mFolderId = folderId;
        }

        @Override
        protected void deleteAction() {
            GetPushDbCommandInFolder.FolderIdParams params = new GetPushDbCommandInFolder.FolderIdParams(mProfileId, mFolderId);
            Object response = CommandFactory.create(new GetPushDbCommandInFolder(getContext(), params, new NewMailPushQueryCommand())).execute();
            if (CommandStatusUtils.statusOK(response) && ((AsyncDbHandler.CommonResponse) response).getList() != null) {
                // The response's list replaces the field rather than being copied into it.
                mPushesForDelete = ((AsyncDbHandler.CommonResponse) response).getList();
            }
            // The delete runs whether or not the query succeeded, so the redraw may lack the
            // removed rows while they are gone from the table anyway.
            CommandFactory.create(new GetPushDbCommandInFolder(getContext(), params, new DeleteNewMailPushQueryCommand())).execute();
        }

        @Override
        protected void updateAction() {
            getNotificationUpdater().updateNotificationsBar(getAccount(), true, mPushesForDelete);
        }
    }
}

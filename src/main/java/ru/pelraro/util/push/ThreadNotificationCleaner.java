/*
 * Clears the notifications of one thread of one account. deleteAction first reads the thread's
 * stored pushes into mPushesForDelete and then deletes them from the database; updateAction hands
 * that list to updateNotificationsBar so the bar is redrawn without them. updateAction relies on
 * deleteAction having run first, because until then the list is null.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.GetPushDbCommandInThread;
import ru.pelraro.mailbox.content.AsyncDbHandler;

import unnamed.DeleteNewMailPushQueryCommand;
import unnamed.NewMailPushQueryCommand;
import unnamed.CommandStatusUtils;
import unnamed.CommandFactory;

public class ThreadNotificationCleaner extends BaseNotificationCleaner {
    private final String mThreadId;
    private List<NewMailPush> mPushesForDelete;

    public ThreadNotificationCleaner(Context context,
                                     NotificationUpdater notificationUpdater,
                                     String account,
                                     String threadId) {
        super(context, notificationUpdater, account);
        mThreadId = threadId;
    }

    @Override
    protected void updateAction() {
        getNotificationUpdater().updateNotificationsBar(getAccount(), true, mPushesForDelete);
    }

    @Override
    public void deleteAction() {
        // Read before deleting, since the same query would find nothing afterwards.
        mPushesForDelete = getEntities();
        GetPushDbCommandInThread.ThreadIdParams params = new GetPushDbCommandInThread.ThreadIdParams(mProfileId, mThreadId);
        GetPushDbCommandInThread deleteCommand = new GetPushDbCommandInThread(getContext(), params, new DeleteNewMailPushQueryCommand());
        CommandFactory.create(deleteCommand).execute();
    }

    /**
     * Returns an empty list when the query status is not OK, so updateAction then passes an empty
     * list.
     */
    protected List<NewMailPush> getEntities() {
        GetPushDbCommandInThread.ThreadIdParams params = new GetPushDbCommandInThread.ThreadIdParams(getAccount(), mThreadId);
        GetPushDbCommandInThread getPushesCommand = new GetPushDbCommandInThread(getContext(), params, new NewMailPushQueryCommand());
        Object response = CommandFactory.create(getPushesCommand).execute();
        if (CommandStatusUtils.statusOK(response)) {
            return ((AsyncDbHandler.CommonResponse) response).getList();
        }
        return Collections.emptyList();
    }
}

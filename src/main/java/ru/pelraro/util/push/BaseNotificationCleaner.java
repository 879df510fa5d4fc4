/*
 * Clears an account's new-mail pushes from the database and refreshes the notification bar.
 * deleteAction first reads the pushes it is about to delete, then deletes them, and updateAction
 * passes that list to the notification updater. clear runs the two in that order, so the update
 * sees what was removed.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.GetPushDbCommandInProfile;
import ru.pelraro.mailbox.cmd.database.PushDbCommandBase;
import ru.pelraro.mailbox.content.AsyncDbHandler;

import unnamed.CommandFactory;
import unnamed.CommandStatusUtils;
import unnamed.DeleteNewMailPushQueryCommand;
import unnamed.NewMailPushQueryCommand;

/**
 * Clears every push of one account, then updates the bar, which cancels the account's
 * notification. Subclasses narrow what is deleted.
 */
public class BaseNotificationCleaner implements NotificationCleaner {

    private final Context mContext;
    private final NotificationUpdater mNotificationUpdater;
    protected final String mProfileId;
    /**
     * Empty until a read succeeds; a failed read keeps the previous list.
     */
    private List<NewMailPush> mDeleted = Collections.emptyList();

    public BaseNotificationCleaner(Context context, NotificationUpdater notificationUpdater, String account) {
        mContext = context;
        mNotificationUpdater = notificationUpdater;
        mProfileId = account;
    }

    @Override
    public void clear() throws SQLException, InterruptedException {
        deleteAction();
        updateAction();
    }

    protected void deleteAction() {
        PushDbCommandBase.ProfileParams params = new PushDbCommandBase.ProfileParams(mProfileId);
        Object response = CommandFactory.create(new GetPushDbCommandInProfile(mContext, params, new NewMailPushQueryCommand())).execute();
        // The delete below runs whether or not this read succeeded, and its own result is not
        // checked.
        if (CommandStatusUtils.statusOK(response)) {
            List<NewMailPush> pushes = ((AsyncDbHandler.CommonResponse) response).getList();
            // A null list is stored as empty, so the updater never gets null from this field.
            mDeleted = pushes != null ? pushes : Collections.<NewMailPush>emptyList();
        }
        CommandFactory.create(new GetPushDbCommandInProfile(mContext, params, new DeleteNewMailPushQueryCommand())).execute();
    }

    protected void updateAction() {
        getNotificationUpdater().updateNotificationsBar(getAccount(), true, mDeleted);
    }

    protected Context getContext() {
        return mContext;
    }

    protected NotificationUpdater getNotificationUpdater() {
        return mNotificationUpdater;
    }

    /**
     * Returns the same id as mProfileId.
     */
    protected String getAccount() {
        return mProfileId;
    }
}

/*
 * Drives notifications for mail found by polling. getCheckedFolders reads the push filters from
 * the database to choose the folders. onNewMessages turns each unread message of such a folder
 * into a NewMailPush and sends it to ShowNotificationTask as a service intent. The filters are
 * loaded again on every call to either method.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandFactory;
import unnamed.CommandStatusUtils;

/**
 * New mail found by polling instead of push: which folders the local pushes job polls, and the
 * new-mail pushes made from the unread messages a background load of such a folder inserts.
 */
@LogConfig(logLevel = Level.D, logTag = "LocalPushPollingStrategy")
public class LocalPushPollingStrategy {

    public LocalPushPollingStrategy() {
    }

    /**
     * The folders of the account whose notifications the push filters leave on. Without folder
     * filters for the account the inbox alone is polled.
     */
    public Collection<Long> getCheckedFolders(Context context, String login) {
        List<Long> folders = new ArrayList<>();
        boolean hasFilters = false;
        FilterAccessor accessor = loadFilters(context);
        // A failed filter load gives null, and then the inbox alone is used.
        List<PushFilterItem> items = accessor == null ? null : accessor.get(PushFilter.Type.FOLDER);
        if (items != null) {
            for (PushFilterItem item : items) {
                // The login must not be null, since equals is called on it. Any folder filter of
                // the account counts, even one that is off, so turning all of them off yields an
                // empty list and no folder is polled. For example, (acct, 5, on) and (acct, 7,
                // off) give [5], (acct, 7, off) alone gives [], and no filters give [inbox].
                if (login.equals(item.getAccount()) && item.getItemId() != null) {
                    hasFilters = true;
                    if (item.getState()) {
                        folders.add(item.getItemId());
                    }
                }
            }
        }
        if (!hasFilters) {
            folders.add(MailBoxFolder.FOLDER_ID_INBOX);
        }
        return folders;
    }

    /**
     * Makes a new-mail push of every unread message and hands it to {@link ShowNotificationTask},
     * which stores it (a message already notified is stored once only) and shows it.
     */
    public void onNewMessages(Context context, String login, long folderId, List<MailMessage> messages) {
        // contains boxes folderId to a Long, which matches the Long ids in the list.
        if (!getCheckedFolders(context, login).contains(folderId)) {
            return;
        }
        for (MailMessage message : messages) {
            if (message.isUnread()) {
                Intent intent = new Intent(ShowNotificationTask.ACTION_SHOW_NOTIFICATIONS);
                // setPackage keeps the intent inside this app.
                intent.setPackage(context.getPackageName());
                // The cast requires NewMailPush to be Serializable.
                intent.putExtra(ShowNotificationTask.EXTRA_PUSH_MESSAGE, (Serializable) createPush(login, folderId, message));
                context.startService(intent);
            }
        }
    }

    static NewMailPush createPush(String login, long folderId, MailMessage message) {
        // A message without a date is stamped with the current time.
        long time = message.getDate() != null ? message.getDate().getTime() : System.currentTimeMillis();
        // The high-priority flag is set only for MailPriority.HIGH.
        return new NewMailPush(login, message.getId(), folderId, message.getMailThreadId(), message.getFrom(),
                message.getSubject(), message.getSnippet(), time, message.hasAttach(),
                message.getPriority() == MailPriority.HIGH, false);
    }

    private FilterAccessor loadFilters(Context context) {
        Object result = CommandFactory.create(new LoadFiltersDbCommand(context)).execute();
        if (CommandStatusUtils.statusOK(result)) {
            return (FilterAccessor) ((AsyncDbHandler.CommonResponse<?, ?>) result).getObj();
        }
        return null;
    }
}

package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.InsertPosition;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterItem;
import ru.pelraro.util.push.LocalPushPollingStrategy;
import ru.pelraro.util.push.ShowNotificationTask;

/**
 * Watches one folder load: messages that the load removed or found read lose their new-mail
 * notifications once the load is finished. While push filters are known, a folder whose
 * notifications the filters turn off is left alone, since it has none. A background load hands
 * the unread messages it inserted to {@link LocalPushPollingStrategy} for new-mail notifications.
 */
public class FilteredLoadCallback implements LoadCallback<MailMessage> {

    private final Context mContext;
    private final RequestInitiator mRequestInitiator;
    private final LoadMailsParams<Long> mParams;
    private final List<String> mSeenMessageIds = new ArrayList<>();
    private final List<MailMessage> mNewMessages = new ArrayList<>();
    private volatile FilterAccessor mFilterAccessor;

    public FilteredLoadCallback(Context context, RequestInitiator requestInitiator, LoadMailsParams<Long> params) {
        mContext = context.getApplicationContext();
        mRequestInitiator = requestInitiator;
        mParams = params;
    }

    public LoadCallback applyFilter(FilterAccessor filterAccessor) {
        mFilterAccessor = filterAccessor;
        return this;
    }

    @Override
    public void onLoadStarted() {
        mSeenMessageIds.clear();
        mNewMessages.clear();
    }

    @Override
    public void onItemRemoved(MailMessage item) {
        mSeenMessageIds.add(item.getId());
    }

    @Override
    public void onItemChanged(MailMessage oldItem, MailMessage item) {
        if (oldItem.isUnread() && !item.isUnread()) {
            mSeenMessageIds.add(item.getId());
        }
    }

    @Override
    public void onItemInserted(MailMessage item, InsertPosition position) {
        if (mRequestInitiator == RequestInitiator.BACKGROUND && item.isUnread()) {
            mNewMessages.add(item);
        }
    }

    @Override
    public void onLoadFinished() {
        MailboxProfile profile = mParams.getMailboxContext().getProfile();
        if (!mNewMessages.isEmpty() && profile != null) {
            Locator.from(mContext).locate(LocalPushPollingStrategy.class)
                    .onNewMessages(mContext, profile.getLogin(), mParams.getContainerId(), new ArrayList<>(mNewMessages));
            mNewMessages.clear();
        }
        if (mSeenMessageIds.isEmpty() || profile == null || !isFolderNotified(profile.getLogin())) {
            return;
        }
        ShowNotificationTask.clearNotification(
                new ShowNotificationTask.ClearNotificationConfig.Builder(mContext, profile.getLogin())
                        .setMessageIds(mSeenMessageIds.toArray(new String[mSeenMessageIds.size()]))
                        .build());
        mSeenMessageIds.clear();
    }

    private boolean isFolderNotified(String login) {
        FilterAccessor accessor = mFilterAccessor;
        if (accessor == null) {
            return true;
        }
        List<PushFilterItem> folders = accessor.get(PushFilter.Type.FOLDER);
        if (folders == null) {
            return true;
        }
        Long folderId = mParams.getContainerId();
        for (PushFilterItem item : folders) {
            if (login.equals(item.getAccount()) && folderId != null && folderId.equals(item.getItemId())) {
                return item.getState();
            }
        }
        return true;
    }

    public RequestInitiator getRequestInitiator() {
        return mRequestInitiator;
    }
}

/*
 * Adds an account-wide unread-count update to checks whose container is a mail folder. Subclasses
 * supply the account's folder list once their folder reload succeeds. When the check finishes, it
 * sums the unread counts across those folders and stores the total for the account.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CheckNewInAllFolders")
public abstract class CheckNewInAllFolders<T extends Identifier<String>, ID extends Comparable<ID>>
        extends CheckNewItemsBase<T, ID, MailBoxFolder> {

    /**
     * Starts empty, so onDone skips the unread update until setFolders supplies a list.
     */
    private List<MailBoxFolder> folders = new LinkedList<MailBoxFolder>();

    public CheckNewInAllFolders(Context context, LoadMailsParams<ID> cmdParams) {
        super(context, cmdParams);
    }

    public CheckNewInAllFolders(Context context, LoadMailsParams<ID> params,
                                RequestInitiator initiator) {
        super(context, params, initiator);
    }

    protected void setFolders(List<MailBoxFolder> folders) {
        this.folders = folders;
    }

    @Override
    protected void onDone() {
        // A cancelled, failed or not-modified run, or an empty folder list, leaves the stored
        // unread count as it was.
        if (!isCancelled() && statusOK() && !isNotModified() && folders.size() > 0) {
            int totalCount = CommonDataManager.from(getContext()).getTotalUnreadCount(folders);
            CommonDataManager.from(getContext()).setUnreadCount(mContext,
                    getParams().getAccount(), totalCount);
        }
        super.onDone();
    }
}

/*
 * Checks one mail folder for new messages, using the paging flow inherited from CheckNewItemsBase.
 * The folder row is loaded from the database, a page of messages is requested through the
 * account's transport, and messages and folder records are merged into the database. The folder's
 * message count decides whether more pages remain and bounds the paging offset. After a successful
 * merge it queues an update of the folder's last message id and a reload of all the account's
 * folders, whose list feeds the unread total stored on completion.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteMessages;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadFolder;
import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeMessages;
import ru.pelraro.mailbox.cmd.database.UpdateFolderLastMessageId;
import ru.pelraro.mailbox.cmd.database.UpdateFoldersCountersCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CheckNewEmails")
public class CheckNewEmails extends CheckNewInAllFolders<MailMessage, Long> {

    public CheckNewEmails(Context context, LoadMailsParams<Long> cmdParams) {
        super(context, cmdParams);
    }

    public CheckNewEmails(Context context, LoadMailsParams<Long> params,
                                      RequestInitiator initiator) {
        super(context, params, initiator);
    }

    /**
     * The base sends the folder's message last-modified stamp, not the thread one, unless a forced
     * refresh replaces it with 1. It stores a new stamp only when the first page, at offset 0,
     * arrives.
     */
    @Override
    protected long getLastModifiedOf(MailBoxFolder folder) {
        return getMessagesLastModified(folder);
    }

    @Override
    protected void setLastModifiedOf(MailBoxFolder folder, long lastModified) {
        setMessagesLastModified(folder, lastModified);
    }

    @Override
    boolean accepts(List<MailMessage> messages, MailBoxFolder folder, int itemsInDbCount) {
        return hasMoreMessages(messages, folder, itemsInDbCount);
    }

    @Override
    CommandStatusUtils<?, MailMessage, Integer> createDeleteObsoleteCommand(MailMessage lastItem) {
        return createDeleteObsoleteMessages(lastItem);
    }

    /**
     * More messages remain only while the count already covered is below the folder's message
     * count. The base passes offset plus limit, so with 250 messages, offset 0 and limit 60, 60 <
     * 250 gives true. The list argument is not read.
     */
    boolean hasMoreMessages(List<MailMessage> messages, MailBoxFolder folder, int messagesInDB) {
        if (messagesInDB < getMessagesCount(folder)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the container folder's message count, not a time, so the folder must already be
     * loaded.
     */
    @Override
    long getSyncTimestamp() {
        return getMessagesCount(getContainer());
    }

    int getMessagesCount(MailBoxFolder folder) {
        return folder.getMessagesCount();
    }

    /**
     * Builds a separate check for each given folder id, always at offset 0 with a page of 60. The
     * id whose parameters equal this command's own is skipped, so the current folder is not
     * checked twice. Thread ids are ignored.
     */
    @Override
    protected List createCommands(Collection<Long> folders, Collection<String> threads) {
        List<CheckNewEmails> commands = new ArrayList<CheckNewEmails>();
        for (Long mailBoxFolder : folders) {
            LoadMailsParams newParams = new LoadMailsParams<Long>(getMailboxContext(), mailBoxFolder, 0, 60);
            if (!getParams().equals(newParams)) {
                commands.add(new CheckNewEmails(mContext, newParams));
            }
        }
        return commands;
    }

    @Override
    LoadEntity createLoadEntity(FilterKey filterKey) {
        return new LoadFolder(mContext, filterKey);
    }

    @Override
    CommandResult createLoadCommand(LoadMailsParams cmdParams, RequestInitiator request) {
        return getMailboxContext().getTransport().createLoadMessagesRequestCommand(mContext, cmdParams, request);
    }

    @Override
    MergeChunkToDb createMergeCommand(List messages, int itemsInDbCount) {
        return new MergeMessages(mContext, new MergeMailItems.MergeMailItemsParams<Long>(messages, getParams(), itemsInDbCount));
    }

    /**
     * Merges the folder records that came with the chunk into the account's folders. The messages
     * themselves are merged by the two-argument createMergeCommand above, which also gets the
     * count already in the database.
     */
    @Override
    MergeChunkToDb createMergeChunkCommand(List items) {
        MergeChunkToDb.MergeChunkParams<MailBoxFolder> args = new MergeChunkToDb.MergeChunkParams<>(items, getParams().getAccount());
        return new MergeFolders(mContext, args);
    }

    /**
     * The base calls this only for a counters-only chunk, so folder counters are updated without
     * merging folder records.
     */
    @Override
    CommandResult createUpdateCommandFor(List items) {
        return new UpdateFoldersCountersCommand(getContext(), new UpdateFoldersCountersCommand.FoldersCountersParams(items));
    }

    /**
     * Deletes obsolete messages of this folder relative to the given message's id. The base passes
     * the last fetched item once more than five unready merges have triggered retries.
     */
    CommandStatusUtils<?, MailMessage, Integer> createDeleteObsoleteMessages(MailMessage message) {
        return new DeleteObsoleteMessages(mContext, new DeleteObsoleteMessages.Params<Long>(getParams(), message.getId(), "mFolder"));
    }

    /**
     * The base handling runs first, so paging, merging and retries are queued before these
     * follow-ups.
     */
    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> request) {
        T resp = super.onExecuteCommand(request);
        if (isMergeSuccess(request, resp)) {
            AsyncDbHandler.CommonResponse<MergeMailItems.MergeResult, ?> response = (AsyncDbHandler.CommonResponse<MergeMailItems.MergeResult, ?>) resp;
            MergeMailItems.MergeResult result = (MergeMailItems.MergeResult) response.getObj();
            String lastId = result.getLastId();
            // A non-null last id or a reversed merge both require the folder's stored last message
            // id to be updated; with neither, nothing is recorded.
            if (lastId != null || result.isReversed()) {
                addCommand(new UpdateFolderLastMessageId(mContext, new UpdateFolderLastMessageId.Params(getMailboxContext(), getParams().getContainerId(), lastId, result.isReversed())));
            }
            // The reloaded folder list comes back through the LoadFolders branch below and is kept
            // for the unread total computed in onDone.
            addCommand(new LoadFolders(getContext(), getParams().getAccount()));
        } else if (request instanceof LoadFolders && CommandStatusUtils.statusOK(resp)) {
            setFolders(((AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) resp).getList());
        }
        return resp;
    }

    protected void setMessagesLastModified(MailBoxFolder folder, long lastModified) {
        folder.setMessagesLastModified(lastModified);
    }

    protected long getMessagesLastModified(MailBoxFolder folder) {
        return folder.getMessagesLastModified();
    }

    /**
     * Clamps the base offset into the range 0 to count-1 of the folder's messages. With 100
     * messages and a base offset of 120 it gives 99; an empty folder gives min(x, -1) and then 0.
     */
    @Override
    int getOffset() {
        int messagesCount = getMessagesCount(getContainer());
        int offset = Math.min(super.getOffset(), messagesCount - 1);
        return Math.max(offset, 0);
    }
}

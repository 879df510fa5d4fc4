/*
 * Checks one mail folder for changed threads, using the base paging flow. The folder row is
 * loaded, a thread status request is sent with the configured page size, and threads and folder
 * records are merged. Paging continues while pages come back full. Once retries run out, obsolete
 * threads are deleted relative to the last thread's latest message in this folder. After a
 * successful merge it reloads the account's folders, which supplies the unread total computed on
 * completion.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteThreads;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadFolder;
import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.database.MergeThreads;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ThreadStatusCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;

public class CheckNewThreadsInFolders extends CheckNewInAllFolders<MailThread, Long> {

    public CheckNewThreadsInFolders(Context context, LoadMailsParams<Long> cmdParams) {
        super(context, cmdParams);
    }

    public CheckNewThreadsInFolders(Context context, LoadMailsParams<Long> params,
                                                RequestInitiator initiator) {
        super(context, params, initiator);
    }

    /**
     * Uses the folder's thread last-modified stamp, which is kept apart from the message stamp
     * used by the message check.
     */
    @Override
    protected long getLastModifiedOf(MailBoxFolder folder) {
        return getThreadsLastModified(folder);
    }

    @Override
    protected void setLastModifiedOf(MailBoxFolder folder, long lastModified) {
        setThreadsLastModified(folder, lastModified);
    }

    @Override
    boolean accepts(List<MailThread> threads, MailBoxFolder mailBoxFolder, int messagesInDB) {
        return hasMoreThreads(threads, mailBoxFolder, messagesInDB);
    }

    @Override
    CommandStatusUtils<?, MailThread, Integer> createDeleteObsoleteCommand(MailThread lastItem) {
        return createDeleteObsoleteThreads(lastItem);
    }

    /**
     * A full page means more threads may remain: with a limit of 60, 60 threads give true and 59
     * give false. The folder and count are not read, and a limit of 0 always gives true.
     */
    boolean hasMoreThreads(List<MailThread> threads, MailBoxFolder folder, int messagesInDB) {
        return threads.size() >= getParams().getLimit();
    }

    @Override
    long getSyncTimestamp() {
        return getThreadsCount(getContainer());
    }

    int getThreadsCount(MailBoxFolder folder) {
        return folder.getThreadsCount();
    }

    /**
     * Every thread id gets a thread check. Only folder ids whose parameters equal this command's
     * own are skipped.
     */
    @Override
    protected List createCommands(Collection<Long> folders, Collection<String> threads) {
        List<CheckNewItemsBase> commands = new ArrayList<CheckNewItemsBase>();
        for (String thread : threads) {
            LoadMailsParams newParams = new LoadMailsParams<String>(getMailboxContext(), thread, 0, 60);
            commands.add(new CheckNewThreads(mContext, newParams));
        }
        for (Long mailBoxFolder : folders) {
            LoadMailsParams newParams = new LoadMailsParams<Long>(getMailboxContext(), mailBoxFolder, 0, 60);
            if (!getParams().equals(newParams)) {
                commands.add(new CheckNewThreadsInFolders(mContext, newParams));
            }
        }
        return commands;
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> request) {
        T resp = super.onExecuteCommand(request);
        // Each successful merge queues a folder reload, and the branch below stores the list when
        // it returns.
        if (isMergeSuccess(request, resp)) {
            addCommand(new LoadFolders(getContext(), getParams().getAccount()));
        } else if (request instanceof LoadFolders && CommandStatusUtils.statusOK(resp)) {
            setFolders(((AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) resp).getList());
        }
        return resp;
    }

    @Override
    LoadEntity createLoadEntity(FilterKey filterKey) {
        return new LoadFolder(mContext, filterKey);
    }

    @Override
    CommandResult createLoadCommand(LoadMailsParams cmdParams, RequestInitiator request) {
        return new ThreadStatusCommand(mContext, new ThreadStatusCommand.Params(cmdParams, getPageSize(), request));
    }

    @Override
    MergeChunkToDb createMergeCommand(List messages, int itemsInDb) {
        return new MergeThreads(mContext, new MergeThreads.MergeThreadsParams(messages, getParams(), itemsInDb));
    }

    @Override
    MergeChunkToDb createMergeChunkCommand(List items) {
        return new MergeFolders(mContext, new MergeChunkToDb.MergeChunkParams<>(items, getParams().getAccount()));
    }

    @Override
    CommandResult createUpdateCommandFor(List items) {
        // A counters-only chunk reaches this through the base and throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    CommandStatusUtils<?, MailThread, Integer> createDeleteObsoleteThreads(MailThread message) {
        // Anchors the deletion at the given thread's last message within this command's folder.
        return new DeleteObsoleteThreads(mContext, new DeleteObsoleteThreads.Params(getParams(), message.getLastMessageId(getParams().getContainerId())));
    }

    protected void setThreadsLastModified(MailBoxFolder folder, long time) {
        folder.setThreadsLastModified(time);
    }

    protected long getThreadsLastModified(MailBoxFolder folder) {
        return folder.getThreadsLastModified();
    }
}

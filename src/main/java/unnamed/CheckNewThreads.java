/*
 * Checks one conversation thread for new messages, using the base paging flow. The thread row is
 * loaded from the database, and a thread request is sent with the configured page size. Thread
 * records and their messages are then merged into the database. The thread's message count decides
 * whether more pages remain and bounds the offset. Once retries run out, obsolete messages are
 * deleted by thread.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteMessages;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadThread;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeThreadMessages;
import ru.pelraro.mailbox.cmd.database.MergeThreads;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ThreadRequestCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class CheckNewThreads extends CheckNewItemsBase<MailMessage, String, MailThread> {

    public CheckNewThreads(Context context, LoadMailsParams<String> cmdParams) {
        super(context, cmdParams);
    }

    public CheckNewThreads(Context context, LoadMailsParams<String> params,
                                       RequestInitiator initiator) {
        super(context, params, initiator);
    }

    /**
     * Uses the thread's own last-modified stamp, which the base sends unless a refresh is forced
     * and updates from the first page.
     */
    @Override
    protected long getLastModifiedOf(MailThread thread) {
        return getLastModified(thread);
    }


    @Override
    protected void setLastModifiedOf(MailThread thread, long modified) {
        setLastModified(thread, modified);
    }

    @Override
    boolean accepts(List<MailMessage> messages, MailThread thread, int messagesInDB) {
        return hasMoreMessages(messages, thread, messagesInDB);
    }

    @Override
    CommandStatusUtils<?, MailMessage, Integer> createDeleteObsoleteCommand(MailMessage lastItem) {
        return createDeleteObsoleteMessages(lastItem);
    }

    /**
     * More messages remain while offset plus limit stays below the thread's message count; the
     * list is not read. With 30 messages and a first page of 60, 60 < 30 fails and no retry
     * follows.
     */
    boolean hasMoreMessages(List<MailMessage> messages, MailThread thread, int itemsInDBCount) {
        if (itemsInDBCount < getMessagesCount(thread)) {
            return true;
        }
        return false;
    }

    @Override
    long getSyncTimestamp() {
        return getMessagesCount(getContainer());
    }

    int getMessagesCount(MailThread thread) {
        return thread.getMessagesCount();
    }

    /**
     * Creates a thread check for each given thread id except the one equal to this command's own
     * parameters. It also creates a folder-level thread check for every folder id, with no such
     * skip. All of them use offset 0 and a page of 60.
     */
    @Override
    protected List createCommands(Collection<Long> folders, Collection<String> threads) {
        List<CheckNewItemsBase> commands = new ArrayList<CheckNewItemsBase>();
        for (String thread : threads) {
            LoadMailsParams newParams = new LoadMailsParams<String>(getMailboxContext(), thread, 0, 60);
            if (!getParams().equals(newParams)) {
                commands.add(new CheckNewThreads(mContext, newParams));
            }
        }
        for (Long mailBoxFolder : folders) {
            LoadMailsParams newParams = new LoadMailsParams<Long>(getMailboxContext(), mailBoxFolder, 0, 60);
            commands.add(new CheckNewThreadsInFolders(mContext, newParams));
        }
        return commands;
    }

    @Override
    LoadEntity createLoadEntity(FilterKey filterKey) {
        return new LoadThread(mContext, filterKey);
    }

    @Override
    CommandResult createLoadCommand(LoadMailsParams cmdParams, RequestInitiator request) {
        return new ThreadRequestCommand(mContext, new ThreadRequestCommand.Params(cmdParams, getPageSize(), request));
    }

    @Override
    MergeChunkToDb createMergeCommand(List messages, int itemsCountInDb) {
        return new MergeThreadMessages(mContext, new MergeMailItems.MergeMailItemsParams<String>(messages, getParams(), itemsCountInDb));
    }

    @Override
    MergeChunkToDb createMergeChunkCommand(List items) {
        // The merged threads are the base's loaded containers, not the items argument. They are
        // filed under the folder id of the first representation in the thread's collection order,
        // or under 0 when the thread has none.
        Collection<MailThreadRepresentation> reps = getContainer().getMailThreadRepresentations();
        long folderId = reps.size() > 0 ? reps.toArray(new MailThreadRepresentation[reps.size()])[0].getFolderId() : 0;
        MergeThreads.MergeThreadsParams params = new MergeThreads.MergeThreadsParams(getLoadedItems(), folderId
                , getParams().getAccount(), false, false);
        return new MergeThreads(mContext, params);
    }

    @Override
    CommandResult createUpdateCommandFor(List items) {
        // The base calls this for a counters-only chunk, so such a chunk ends in
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    CommandStatusUtils<?, MailMessage, Integer> createDeleteObsoleteMessages(MailMessage message) {
        // Deletes obsolete messages of this thread relative to the given message's id.
        return new DeleteObsoleteMessages(mContext, new DeleteObsoleteMessages.Params<String>(getParams(), message.getId(), "mail_thread_id"));
    }

    protected void setLastModified(MailThread thread, long messagesLastModified) {
        thread.setLastModified(messagesLastModified);
    }

    protected long getLastModified(MailThread thread) {
        return thread.getLastModified();
    }

    @Override
    int getOffset() {
        int messagesCount = getMessagesCount(getContainer());
        int offset = Math.min(super.getOffset(), messagesCount - 1);
        return Math.max(offset, 0);
    }
}

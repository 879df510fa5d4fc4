/*
 * Loads one page of a folder's messages over IMAP as a chain of steps in one command group. The
 * constructor puts the database read of the folder at the front. Its response either ends the
 * group with a folder-not-found status or stores the folder in mFolder. Once the store is
 * connected, onStoreConnected queues the IMAP load with that folder, the page range and the open
 * store. An OK load becomes the group's result: a ChunkResult of the messages with the returned
 * folder as its only container.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.Collections;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.imap.ImapLoadMessagesCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads one page of a folder's messages over IMAP: the folder is read from the database, the
 * account logs in, then the page (offset and limit of the params) is fetched. The result is
 * OK with a ChunkResult of the messages and the folder with its fresh counters.
 */
@LogConfig(logTag = "LoadMessagesCommand", logLevel = Level.D)
public class LoadMessagesCommand extends ImapCommandGroup {

    /**
     * Supplies the container id of the folder to read, the account, the mailbox context, and the
     * page's offset and limit.
     */
    private final LoadMailsParams<Long> mLoadParams;
    private final RequestInitiator mInitiator;
    private MailBoxFolder mFolder;

    public LoadMessagesCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params.getMailboxContext());
        mLoadParams = params;
        mInitiator = initiator;
        // The folder is looked up by the container id together with the account.
        FilterKey<Long> key = new FilterKey<>(params.getContainerId(), params.getAccount());
        // The folder must be known before the login ends and onStoreConnected reads it.
        addCommandAtFront(new LoadFolderDirect(context, key));
    }

    public RequestInitiator getInitiator() {
        return mInitiator;
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof LoadFolderDirect) {
            // Casting null succeeds, and the null test comes first, so isFailed() and getObj() are
            // only called on a real response.
            AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> folderResponse = (AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>) result;
            if (result == null || folderResponse.isFailed() || folderResponse.getObj() == null) {
                // The error status names the container id that was requested.
                finishWithStatus(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(mLoadParams.getContainerId()));
            } else {
                mFolder = (MailBoxFolder) folderResponse.getObj();
            }
        } else if (cmd instanceof ImapLoadMessagesCommand && result instanceof CommandStatus.OK) {
            ImapLoadMessagesCommand.LoadResult loaded =
                    (ImapLoadMessagesCommand.LoadResult) ((CommandStatus.OK<?>) result).getData();
            // the shown folder alone goes with the messages: its counters, not the folder list
            setResult(new CommandStatus.OK<>(new ChunkResult<MailMessage, MailBoxFolder>(loaded.getMessages(),
                    Collections.singletonList(loaded.getFolder()), System.currentTimeMillis(), true)));
        }
        return result;
    }

    @Override
    protected void onStoreConnected(IMAPStore store) {
        super.onStoreConnected(store);
        // The params' offset and limit are passed as the range's offset and length.
        Range range = Range.ofOffsetAndLength(mLoadParams.getOffset(), mLoadParams.getLimit());
        // mFolder was set by the folder read queued at the front; the store is the connection just
        // opened.
        addCommand(new ImapLoadMessagesCommand(new ImapLoadMessagesCommand.LoadParams(mFolder, range), store));
    }
}

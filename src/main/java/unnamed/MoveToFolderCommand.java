/*
 * Moves messages in stages. An optional database load resolves the target folder's full name.
 * onStoreConnected queues one IMAP move per source folder and then the id rewrite.
 * onExecuteCommand merges the UID mapping each successful move returns. uidMapping is shared by
 * the moves that fill it and the rewrite that reads it.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.imap.ImapMoveMessageCommand;
import ru.pelraro.mailbox.cmd.imap.RetraceImapMessagesUidsDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Moves messages on the IMAP server into a folder, one move a source folder, then rewrites the
 * stored ids of the moved messages to the UIDs they got in the target folder.
 */
class MoveToFolderCommand extends MessageIdsGroup implements IdsProvider {

    /**
     * Merged into by each successful move. This same instance is passed to the rewrite command's
     * params.
     */
    private final UidMapping uidMapping = new UidMapping();
    /**
     * Set by the public constructor, or later by the folder load. It is null until that load
     * succeeds.
     */
    private String targetFolderName;

    public MoveToFolderCommand(Context context, MailboxContext mailboxContext, MailBoxFolder folder, String[] ids) {
        super(context, mailboxContext, ids);
        targetFolderName = folder.getFullName();
        // Starts as OK, which stays the result when nothing replaces it.
        setResult(new CommandStatus.OK<Void>());
    }

    /**
     * The target is the account's folder with this id; its full name is read from the database
     * first.
     */
    protected MoveToFolderCommand(Context context, MailboxContext mailboxContext, long folderId, String[] ids) {
        super(context, mailboxContext, ids);
        // The folder is looked up by id together with the account login.
        addCommandAtFront(new LoadFolderDirect(context, new FilterKey<Long>(folderId, mailboxContext.getProfile().getLogin())));
        setResult(new CommandStatus.OK<Void>());
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof LoadFolderDirect) {
            AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> response = (AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>) result;
            // A null or failed response ends the run with an error that wraps the response.
            if (response == null || response.isFailed()) {
                finishWithStatus(new CommandStatus.ERROR<>(response));
            } else if (response.getObj() == null || ((MailBoxFolder) response.getObj()).getFullName() == null) {
                finishWithStatus(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(((LoadFolderDirect) cmd).getParams().getId()));
            } else {
                targetFolderName = ((MailBoxFolder) response.getObj()).getFullName();
            }
        } else if (cmd instanceof ImapMoveMessageCommand && result instanceof CommandStatus.OK) {
            // Failed moves add nothing to the mapping.
            uidMapping.mergeFrom(((CommandStatus<UidMapping>) result).getData());
        }
        return result;
    }

    @Override
    protected void onStoreConnected(IMAPStore store) {
        super.onStoreConnected(store);
        // One move per source folder, in the order each folder's first id appears.
        for (Map.Entry<String, List<Long>> entry : getUidsByFolder().entrySet()) {
            ImapMoveMessageCommand.MoveParams params =
                    new ImapMoveMessageCommand.MoveParams(toUidArray(entry.getValue()), entry.getKey(), targetFolderName);
            addCommand(new ImapMoveMessageCommand(params, store));
        }
        // Runs after the moves, when the mapping holds every new UID.
        addCommand(new RetraceImapMessagesUidsDbCmd(getContext(),
                new RetraceImapMessagesUidsDbCmd.RetraceParams(uidMapping, getLogin(), getMessageIds())));
    }

    @Override
    public String[] getIds() {
        // A fresh copy of the ids the command was built with.
        return getMessageIds();
    }
}

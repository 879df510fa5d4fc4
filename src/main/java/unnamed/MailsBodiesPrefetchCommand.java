/*
 * Prefetches message bodies for a folder. The constructor queues a select of messages without
 * content in the mailbox context's folder. onExecuteCommand answers it by queuing one background
 * GetMailMessageCmd per message.
 */
package unnamed;

import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.cmd.prefetch.SelectMailsWithoutContentInFolderFromDb;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the bodies of the newest messages of the current folder whose bodies are not stored yet.
 */
@LogConfig(logTag = "MailsBodiesPrefetch", logLevel = Level.I)
public class MailsBodiesPrefetchCommand extends PrefetchCommand {

    public MailsBodiesPrefetchCommand(CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(dataManager, mailboxContext);
        // The folder id is read from the mailbox context once, here, when the command is built.
        addCommand(new SelectMailsWithoutContentInFolderFromDb(mContext, mailboxContext, mailboxContext.getFolderId()));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof SelectMailsWithoutContentInFolderFromDb && result instanceof AsyncDbHandler.CommonResponse) {
            List<MailMessage> messages = ((AsyncDbHandler.CommonResponse<MailMessage, Integer>) result).getList();
            // A null list queues nothing. Each listed message gets its own fetch.
            if (messages != null) {
                for (MailMessage message : messages) {
                    // The fetch is keyed by message id and login and marked BACKGROUND.
                    addCommand(new GetMailMessageCmd(mContext, getMailboxContext(),
                            new GetMailMessageCmd.GetMailMessageParams(message.getId(), getLogin()), RequestInitiator.BACKGROUND));
                }
            }
        }
        return result;
    }
}

/*
 * Fetches missing message bodies for one thread. At construction it queues a select of thread
 * messages that have no stored body, in accessible folders. Each returned message then becomes a
 * GetMailMessageCmd queued behind it.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.cmd.prefetch.SelectBodylessMailsInThreadIdAccessibleFolders;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the bodies of the messages of one thread whose bodies are not stored yet, in folders open
 * without a password.
 */
@LogConfig(logTag = "MailsBodiesInThreadPrefetch", logLevel = Level.I)
public class MailsBodiesInThreadPrefetchCommand extends PrefetchCommand {

    public MailsBodiesInThreadPrefetchCommand(Context context, MailboxContext mailboxContext, String threadId) {
        // Unlike the other prefetch commands here, it is built from a plain Context rather than a
        // CommonDataManager, and that context goes straight to the select.
        super(context, mailboxContext);
        addCommand(new SelectBodylessMailsInThreadIdAccessibleFolders(context,
                new SelectMessagesInThreadDbCmd.Params(mailboxContext.getProfile().getLogin(), threadId, PREFETCH_ITEMS_LIMIT)));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // Results of other commands, or non-CommonResponse results, are returned unchanged.
        if (cmd instanceof SelectBodylessMailsInThreadIdAccessibleFolders && result instanceof AsyncDbHandler.CommonResponse) {
            List<MailMessage> messages = ((AsyncDbHandler.CommonResponse<MailMessage, ?>) result).getList();
            if (messages != null) {
                for (MailMessage message : messages) {
                    // Each fetch is keyed by the message id and the account login, and is marked
                    // as a BACKGROUND request.
                    addCommand(new GetMailMessageCmd(mContext, getMailboxContext(),
                            new GetMailMessageCmd.GetMailMessageParams(message.getId(), getLogin()), RequestInitiator.BACKGROUND));
                }
            }
        }
        return result;
    }
}

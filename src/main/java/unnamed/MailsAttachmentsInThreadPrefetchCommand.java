/*
 * Prefetches attachments for one thread. The constructor queues a select of the thread's messages
 * that have attachments. The select's answer becomes one attachment prefetch command per message.
 */
package unnamed;

import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.cmd.prefetch.SelectMailsWithAttachmentsInThreadFromDb;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the attachments of the messages of one thread, in folders open without a password.
 */
@LogConfig(logTag = "MailsAttachmentsInThreadPrefetch", logLevel = Level.I)
public class MailsAttachmentsInThreadPrefetchCommand extends PrefetchCommand {

    public MailsAttachmentsInThreadPrefetchCommand(CommonDataManager dataManager, MailboxContext mailboxContext, String threadId) {
        super(dataManager, mailboxContext);
        // The params carry the login, the thread id and PREFETCH_ITEMS_LIMIT, which is passed as
        // the select's limit.
        addCommand(new SelectMailsWithAttachmentsInThreadFromDb(mContext,
                new SelectMessagesInThreadDbCmd.Params(mailboxContext.getProfile().getLogin(), threadId, PREFETCH_ITEMS_LIMIT)));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // Only the list is read from the response, so its second type parameter is left open.
        if (cmd instanceof SelectMailsWithAttachmentsInThreadFromDb && result instanceof AsyncDbHandler.CommonResponse) {
            List<MailMessage> messages = ((AsyncDbHandler.CommonResponse<MailMessage, ?>) result).getList();
            // A null list queues nothing. Results of other commands pass through unchanged.
            if (messages != null) {
                for (MailMessage message : messages) {
                    addCommand(new AttachmentsPrefetchCommand(mContext, getMailboxContext(), message.getId()));
                }
            }
        }
        return result;
    }
}

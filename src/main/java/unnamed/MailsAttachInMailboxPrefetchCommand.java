/*
 * Prefetches attachments in two stages. The constructor queues a database select. When the select
 * finishes, onExecuteCommand queues one attachment prefetch command per message it returned.
 */
package unnamed;

import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.cmd.prefetch.SelectMailsWithAttachmentsFromDb;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the attachments of the account's newest messages that have attachments, in folders open
 * without a password.
 */
@LogConfig(logTag = "MailsAttachInMailboxPrefetch", logLevel = Level.I)
public class MailsAttachInMailboxPrefetchCommand extends PrefetchCommand {

    public MailsAttachInMailboxPrefetchCommand(CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(dataManager, mailboxContext);
        // This is the only command queued before the run starts; the per-message commands are
        // added as its answer arrives.
        addCommand(new SelectMailsWithAttachmentsFromDb(mContext, mailboxContext));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // Any other finished command, or a select result that is not a CommonResponse, is returned
        // untouched.
        if (cmd instanceof SelectMailsWithAttachmentsFromDb && result instanceof AsyncDbHandler.CommonResponse) {
            List<MailMessage> messages = ((AsyncDbHandler.CommonResponse<MailMessage, Integer>) result).getList();
            // A null list queues nothing. Otherwise every message in the list gets its own
            // command, keyed by its id.
            if (messages != null) {
                for (MailMessage message : messages) {
                    addCommand(new AttachmentsPrefetchCommand(mContext, getMailboxContext(), message.getId()));
                }
            }
        }
        return result;
    }
}

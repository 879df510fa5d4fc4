/*
 * Removes a list of attachments from one mail one command at a time. The constructor takes the
 * first id from a queue and schedules its removal. Each removal, when it ends with an OK status,
 * takes the next id from that same queue and schedules a new removal on the outer object, so ids
 * go in list order. A failed removal stops the chain and leaves the later ids unprocessed.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.RemoveAttachmentCmd;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AttachmentsRemover", logLevel = Level.D)
public class AttachmentsRemover extends BaseMailboxCommand
{

    private final String mailId;

    private final LinkedList<String> pendingAttachmentIds = new LinkedList<>();

    protected AttachmentsRemover(Context context, MailboxContext mailboxContext,
                                 String mailId, List<String> attachmentsIds)
    {
        super(context, mailboxContext);
        this.mailId = mailId;
        pendingAttachmentIds.addAll(attachmentsIds);
        // With an empty list, poll returns null, so the first removal is built with a null
        // attachment id.
        String attachmentId = pendingAttachmentIds.poll();
        addCommand(new RemoveNextAttachmentCmd(mContext,
                new RemoveAttachmentCmd.Params(getMailboxContext(), this.mailId, attachmentId)));
    }

    class RemoveNextAttachmentCmd extends RemoveAttachmentCmd
    {

        public RemoveNextAttachmentCmd(Context context, Params params)
        {
            super(context, params);
        }

        @Override
        protected void onDone()
        {
            // removes the attachments one after another while each removal succeeds
            if(statusOK() && !pendingAttachmentIds.isEmpty())
            {
                AttachmentsRemover.this.addCommand(new RemoveNextAttachmentCmd(AttachmentsRemover.this.mContext,
                        new RemoveAttachmentCmd.Params(getMailboxContext(), mailId, pendingAttachmentIds.poll())));
            }
        }
    }
}

/*
 * Prefetches the attachments of one message as a chain of queued commands. The constructor queues
 * a content select, but only when external storage is available. That select's result supplies the
 * sender and message id and queues an attachment select. The attachment list is then stored as a
 * queue, and onExecuteCommand feeds it to prefetchNextAttachment one download at a time, so each
 * finished download queues the next one. The fields sender, messageId and attachments are state
 * shared by these steps and are overwritten as results arrive.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.prefetch.SelectAttachments;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.ExternalStorageUnavailableException;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads all attachments of the requested message
 */
@LogConfig(logTag = "MailAttachmentsPrefetch", logLevel = Level.I)
public class AttachmentsPrefetchCommand extends PrefetchCommand {

    /**
     * Kept in a field because every queued command and every storage check is built with it.
     */
    private final Context context;
    /**
     * Starts as the requested id and is replaced by the id read from the stored content; the later
     * select and download commands use that replaced id.
     */
    private String messageId;
    /**
     * Stays null until the content select returns, then is passed to the prefetch check and to
     * each download command.
     */
    private String sender;
    /**
     * Queue of attachments still to examine; items are removed from the head as they are handled.
     */
    private List<Attach> attachments;

    public AttachmentsPrefetchCommand(final Context context, MailboxContext mailboxContext, String messageId) {
        super(context, mailboxContext);
        this.context = context;
        attachments = Collections.synchronizedList(new ArrayList<Attach>());
        this.messageId = messageId;
        // Queues the first step; if storage is unavailable nothing is queued and the command has
        // no work.
        queryMailContent();
    }

    public AttachmentsPrefetchCommand(CommonDataManager dataManager, String messageId, MailboxContext mailboxContext) {
        this(dataManager.getApplicationContext(), mailboxContext, messageId);
    }

    private void queryMailContent() {
        if (AttachmentHelper.isExternalStorageAvailable(context)) {
            addCommand(new SelectMailContent(context, new SelectMailContent.Params(messageId, getProfileLogin())));
        }
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        final T result = super.onExecuteCommand(cmd);
        // The first step's result is a response whose item is the message content; a null item
        // ends the chain here.
        if (cmd instanceof SelectMailContent && result != null) {
            final MailMessageContent mailContent = ((AsyncDbHandler.CommonResponse<MailMessageContent, ?>) result).getItem();
            if (mailContent != null) {
                sender = mailContent.getFrom();
                messageId = mailContent.getId();
                // The attachment select is keyed by the id taken from the content, not by the
                // constructor argument.
                addCommand(new SelectAttachments(context, new FilterKey<>(messageId, getProfileLogin())));
            }
        } else if (cmd instanceof SelectAttachments && result != null) {
            final AsyncDbHandler.CommonResponse<Attach, ?> attachesResponse = (AsyncDbHandler.CommonResponse<Attach, ?>) result;
            // A failed response or a null list leaves the queue as it was, so no downloads start.
            if (!attachesResponse.isFailed() && attachesResponse.getList() != null) {
                // The response's list is copied into a fresh synchronized list, so removing from
                // the queue never alters the response.
                attachments = Collections.synchronizedList(new ArrayList<>(attachesResponse.getList()));
                prefetchNextAttachment();
            }
        } else if (cmd instanceof AttachesDownloadResult && result != null &&
                !(result instanceof MailCommandStatus.ERROR_ATTACH_NOT_FOUND)) {
            prefetchNextAttachment();
        }
        return result;
    }

    private String getProfileLogin() {
        return getMailboxContext().getProfile().getLogin();
    }

    /**
     * Takes one attachment at a time from the head of the queue; already prefetched ones are
     * skipped, and a skip moves on to the next attachment in the queue.
     */
    private void prefetchNextAttachment() {
        // Storage becoming unavailable during the prefetched check ends the chain, because the
        // exception is swallowed below.
        try {
            Attach attach;
            // An empty queue ends the chain without queuing anything.
            if (attachments.isEmpty()) {
                attach = null;
            } else {
                attach = attachments.remove(0);
            }
            if (attach != null && !AttachmentHelper.isAttachPrefetched(context, getMailboxContext().getProfile().getLogin(), messageId, sender, attach)) {
                addCommand(new AttachesDownloadResult(context, getMailboxContext(), Collections.singletonList(attach), sender, messageId, null, null));
            } else if (attach != null) {
                // An attachment that is already prefetched is skipped by recursing to the new
                // head. For example, with [A, B, C] where A is prefetched, A is removed, then B is
                // removed and its download queued, leaving [C] for the next result.
                prefetchNextAttachment();
            }
        } catch (ExternalStorageUnavailableException ignored) {
            // ignore
        }
    }

}

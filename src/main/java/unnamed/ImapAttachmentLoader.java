/*
 * Loads a message's attachments over IMAP as a command group. When a message id and attachments
 * are given, the constructor queues a database read of the message content, which supplies the
 * sender. With no id or no attachments it finishes at once with an empty OK list. Once the store
 * connects, one load command is queued per attachment, and each is mapped back to its entry. Each
 * successful load appends a local-file entry and adds that attachment's size to the running total
 * used for progress. The success of the command created last sets the result, and any failed load
 * ends the group with its status.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.imap.ImapLoadAttachCommand;
import ru.pelraro.mailbox.cmd.imap.ImapValuesConverter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Загрузчик вложений по IMAP.
 *
 * Достает из базы содержимое письма.
 * Для каждого вложения запускает отдельную команду на загрузку.
 */
class ImapAttachmentLoader extends ImapCommandGroup implements ProgressObserver<AttachmentLoader.SizeResult>, ProgressObservable<AttachmentsUploader.UploadProgress> {
    /**
     * Parses each attachment's part id so its message UID can be turned into the message id the
     * load command needs.
     */
    private final ImapValuesConverter converter = new ImapValuesConverter();

    /**
     * Local-file entries for the attachments whose loads succeeded, in the order they succeeded.
     * This list becomes the OK result.
     */
    private final List<MailAttacheEntry> results = new ArrayList<MailAttacheEntry>();

    /**
     * Outside listeners for the combined progress; this loader forwards rebased progress events to
     * them.
     */
    private final ProgressObservable<AttachmentsUploader.UploadProgress> observers = new ObserverList<AttachmentsUploader.UploadProgress>();
    /**
     * Set by handleContentResult from the message content's sender. Each attach command copies
     * whatever value it holds when createAttachCommand runs.
     */
    private String sender;
    private final Context context;

    private final List<MailAttacheEntry> attachments;
    /**
     * The attach command created most recently. Only its success sets the group result, so it has
     * to be the last attachment in the loop.
     */
    private CommandResult<?, ?> lastCommand;
    private final MailboxContext mailboxContext;
    /**
     * Links each attach command back to the entry it loads, both for naming progress and for
     * building the local-file result.
     */
    private Map<CommandResult<?, ?>, MailAttacheEntry> commandEntries = new HashMap<CommandResult<?, ?>, MailAttacheEntry>();

    /**
     * Name of the attachment whose command is running, set just before it executes so progress
     * events carry it.
     */
    private String attachName;
    private long totalSize;

    @Override
    public void notifyObservers(final AttachmentsUploader.UploadProgress observable) {
        notifyProgress(observable);
    }

    @Override
    public void updateProgress(final AttachmentLoader.SizeResult event) {
        // Each attach command registers this loader as its observer, so per-attachment size events
        // arrive here.
        onProgressUpdate(event);
    }

    public ImapAttachmentLoader(final Context context, final MailboxContext ctx, final List<MailAttacheEntry> attachments, final String mailMessageId) {
        super(context, ctx);
        this.context = context;
        this.mailboxContext = ctx;
        this.attachments = attachments;
        final String login = ctx.getProfile().getLogin();
        // Both conditions are needed. Without an id or without attachments there is nothing to
        // load, so queued commands are dropped and the result is an empty list right away.
        if (mailMessageId != null && !attachments.isEmpty()) {
            // Placed at the front so the content read that provides the sender is ahead of
            // anything already queued.
            addCommandAtFront(new SelectMailContent(this.context, new SelectMailContent.Params(mailMessageId, login)));
        } else {
            removeAllCommands();
            setResult(new CommandStatus.OK<List<MailAttacheEntry>>(Collections.<MailAttacheEntry>emptyList()));
        }
    }

    @Override
    protected void onStoreConnected(IMAPStore store) {
        super.onStoreConnected(store);
        // Creates one command per attachment in list order, so the last entry's command becomes
        // lastCommand.
        for (MailAttacheEntry attachment : attachments) {
            addCommand(createAttachCommand(attachment, store));
        }
    }

    private CommandResult<?, ?> createAttachCommand(MailAttacheEntry mailAttacheEntry, IMAPStore store) {
        // Only the message UID part of the part id is used here; the whole entry goes into the
        // params for the command itself.
        final PartId partId = converter.parsePartId(mailAttacheEntry.getPartId());
        final MessageUid messageUid = partId.getMessageUid();
        final ImapLoadAttachCommand.AttachParams params = new ImapLoadAttachCommand.AttachParams(
                sender,
                converter.toMessageId(messageUid),
                mailAttacheEntry
                );
        final ImapLoadAttachCommand command = new ImapLoadAttachCommand(context, mailboxContext, params, store);
        // Registers this loader so each command's byte progress can be rebased onto totalSize.
        command.addObserver(this);
        lastCommand = command;
        commandEntries.put(command, mailAttacheEntry);
        return command;
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(final CommandResult<?, T> command) {
        if (command instanceof ImapLoadAttachCommand) {
            MailAttacheEntry entry = commandEntries.get(command);
            // Captured before the command runs so that progress raised during it is reported under
            // this attachment's name.
            attachName = entry.getFullName();
        }
        final T t = super.onExecuteCommand(command);
        if (command instanceof SelectMailContent) {
            // Assumes the content read yields a CommonResponse. A null or failed response ends the
            // group as an error.
            handleContentResult(t, (AsyncDbHandler.CommonResponse<MailMessageContent, Integer>) t);
        } else if (command instanceof ImapLoadAttachCommand) {
            handleAttachResult(command, t, ((CommandStatus<AttachmentLoader.FileResult>) t));
        }

        return t;
    }

    private <T> void handleAttachResult(final CommandResult<?, T> command, final T t, final CommandStatus<AttachmentLoader.FileResult> status) {
        // Only an OK status counts. Any other status finishes the whole group with that same
        // status.
        if (t instanceof CommandStatus.OK) {
            final File file = status.getData().getFile();
            final MailAttacheEntry entry = commandEntries.get(command);
            final MailAttacheEntryLocalFile localFile = new MailAttacheEntryLocalFile(
                    file.length(), entry.getFullName(), file.getAbsolutePath(), file.toURI().toString(), entry.getCid());
            results.add(localFile);
            ImapLoadAttachCommand.AttachParams params = (ImapLoadAttachCommand.AttachParams)((ImapLoadAttachCommand) command).getParams();
            // totalSize sums the attachments loaded so far, the base of the next one's progress.
            totalSize += params.getAttach().getFileSizeInBytes();
            // Reference comparison with the command created last. With three attachments, only the
            // third one's success sets the result.
            if (command == lastCommand) {
                setResult(new CommandStatus.OK<List<MailAttacheEntry>>(results));
            }
        } else {
            finishWithStatus((CommandStatus<?>) t);
        }
    }

    private <T> void handleContentResult(final T t, final AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response) {
        // A missing response, a failed one, or one with no item all end the group, with the raw
        // value wrapped in ERROR.
        if (response == null || response.isFailed() || response.getItem() == null) {
            finishWithStatus(new CommandStatus.ERROR<T>(t));
        } else {
            sender = response.getItem().getFrom();
        }
    }

    @Override
    public void addObserver(ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
        observers.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachmentsUploader.UploadProgress>> getObservers() {
        return observers.getObservers();
    }

    public void notifyProgress(AttachmentsUploader.UploadProgress state) {
        observers.notifyObservers(state);
    }

    /**
     * The reported size is the finished attachments' sizes plus the current event size, e.g.
     * 2000 + 500 gives 2500.
     */
    public void onProgressUpdate(final AttachmentLoader.SizeResult event) {
        final AttachmentsUploader.UploadProgress progressState = new AttachmentsUploader.UploadProgress(totalSize + event.getSize(), attachName);
        notifyProgress(progressState);
    }
}

/*
 * Supplies the IMAP side of the mail transport: each create method builds and returns a command
 * object for the caller to run, and nothing is run here. Sending goes through a table, filled once
 * in the constructor, that maps each pair of send type and send reason to one of the nested
 * factories. Each factory builds its own parameter object, attaches the progress observer, copies
 * the caller's fields through the shared copySendParams and wraps the result in a matching send
 * command. Logout removes the account, notifies the session cache controller and posts a follow-up
 * command group to the main thread.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.Locator;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MarkNoSpamRequest;
import ru.pelraro.mailbox.cmd.MarkSpamRequest;
import ru.pelraro.mailbox.cmd.imap.ImapSessionCacheController;
import ru.pelraro.mailbox.cmd.imap.ImapValuesConverter;
import ru.pelraro.mailbox.cmd.sendmessage.DraftEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftNewEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParametersImpl;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.SendCommandFactoryBuilder;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

public class ImapTransport implements Transport {
    /**
     * Lookup table from send type and send reason to a factory. It belongs to this instance and is
     * complete only after the constructor has run, so createSendCommand depends on the eight
     * registrations below.
     */
    private final SendCommandFactoryBuilder factoryBuilder = new SendCommandFactoryBuilder();

    public ImapTransport() {
        // Each of the eight pairs gets its own factory instance. A NEW_MAIL or DRAFT type sent for
        // the NEW_MAIL reason ends in SendNewMailCommand either way, and NewMailFactory and
        // DraftSendFactory differ only in the parameter class they fill.
        factoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.NEW_MAIL, new NewMailFactory());
        // NEW_MAIL sent for the DRAFT reason uses the same factory as DRAFT/DRAFT, so both save
        // the draft through DraftEditSendCommand.
        factoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.DRAFT, new DraftEditFactory());
        factoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.NEW_MAIL, new ReplyFactory());
        factoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.DRAFT, new DraftReplyFactory());
        factoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.NEW_MAIL, new ForwardFactory());
        // A forward saved as a draft goes through DraftNewEditFactory, so it is stored by
        // DraftNewEditSendCommand rather than by a forward command.
        factoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.DRAFT, new DraftNewEditFactory());
        factoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.NEW_MAIL, new DraftSendFactory());
        factoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.DRAFT, new DraftEditFactory());
    }

    @Override
    public boolean isValidMessageId(String messageId) {
        // A new converter is built on every call, and the check itself is left entirely to
        // ImapValuesConverter.
        return new ImapValuesConverter().isValidMessageId(messageId);
    }

    @Override
    public CommandResult<?, ?> createLoadFoldersCommand(Context context, MailboxContext mailsContext) {
        return new ImapLoadFoldersGroup(context, mailsContext);
    }

    @Override
    public CommandResult<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> target, RequestInitiator initiator) {
        return new LoadMessagesCommand(context, target, initiator);
    }

    @Override
    public CommandResult<?, ?> createLoadMessageContentCommand(Context context, MailboxContext mailsContext, String id, RequestInitiator requestInitiator) {
        return new MessageLoadGroup(context, mailsContext, id);
    }

    @Override
    public CommandResult<?, ?> createLoadAttachCmd(Context context, MailboxContext mailsContext, String materialId, String materialUrl, AttachInformation attachInformation, ProgressObserver<AttachmentLoader.SizeResult> download) {
        // The attachment information must be an Attach, or the cast throws ClassCastException
        // before any command is created.
        return new AttachLoadGroup(context, mailsContext, materialId, materialUrl, (Attach) attachInformation, download);
    }

    @Override
    public List<CommandResult<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailsContext, boolean isOneFolder) {
        // Returns the four sync commands in a fixed order: ImapMarkMailsGroup, MarkSpamRequest,
        // MarkNoSpamRequest, then MoveMessagesWithFlagCommand. The list from Arrays.asList is
        // fixed-size, so callers cannot add or remove entries.
        return Arrays.asList(
                (CommandResult<?, ?>) new ImapMarkMailsGroup(context, mailsContext),
                new MarkSpamRequest(context, mailsContext, isOneFolder),
                new MarkNoSpamRequest(context, mailsContext, isOneFolder),
                new MoveMessagesWithFlagCommand(context, mailsContext, isOneFolder)
        );
    }

    @Override
    public CommandResult<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext mailsContext, MailBoxFolder folder, String[] ids) {
        // FOLDER_NULL selects deletion of the messages instead of a move into a folder.
        // folder.getId() must not be null, or unboxing throws. The IMAP groups hold their status
        // as a plain result, hence the raw cast.
        return (CommandResult) (folder.getId().longValue() != MailBoxFolder.FOLDER_NULL ? new MoveToFolderCommand(context, mailsContext, folder, ids) : new ImapDeleteMessagesGroup(context, mailsContext, ids));
    }

    @Override
    public CommandResult<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context, MailboxContext mailsContext, String[] itemIds) {
        return (CommandResult) new MarkSpamCommand(context, mailsContext, itemIds);
    }

    @Override
    public CommandResult<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext mailsContext, String[] itemIds) {
        return (CommandResult) new MarkNoSpamCommand(context, mailsContext, itemIds);
    }

    @Override
    public CommandResult<?, ?> createClearFolderCommand(Context context, MailboxContext mailsContext, long folderId) {
        return new ImapClearFolderGroup(context, mailsContext, folderId);
    }

    @Override
    public CommandResult<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext mailsContext, String[] ids) {
        // No unsubscribe operation exists for IMAP here: every call throws RuntimeException, so
        // callers must not request it for IMAP accounts.
        throw new RuntimeException("Not supported for IMAP");
    }

    @Override
    public Command createSendCommand(Context context, MailboxContext mailsContext, SendMessageParams sendMessageParams, ProgressObserver observer) {
        // The factory is chosen only by the message's type and reason. For example, REPLY with
        // DRAFT yields DraftReplyFactory and thus a DraftReplySendCommand.
        SendCommandFactoryBuilder.SendCommandFactory factory = factoryBuilder.getFactory(sendMessageParams.getSendMessageType(), sendMessageParams.getSendMessageReason());
        return factory.createSendCommand(context, mailsContext, sendMessageParams, observer);
    }

    /**
     * Worked page numbers: with pateItemsSize 0 and sticker 0 the page is (0 + 0 + 100) / 100 = 1.
     * With 250 and 30 it is 380 / 100 = 3, because integer division drops the remainder.
     */
    @Override
    public CommandResult<?, ?> createSearchCommand(Context context, MailboxContext mailContext, int pateItemsSize, int folderID, int sticker, int limitation, MailboxSearch searchObject) {
        // pages of 100 items, counted from 1
        final int pageNumber = (pateItemsSize + sticker + 100) / 100;
        return new SearchCommand(context, mailContext, pageNumber, folderID, searchObject);
    }

    @Override
    public LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailsContext, ImageParameters params, OutputStream os) {
        // Only the id, width and height of the image parameters go into the preview command's
        // params, and the output stream is handed to PreviewCommand alongside them.
        return new PreviewCommand(os, context, new LoadPreviewCommand.Params(mailsContext, params.getId(), params.getWidth(), params.getHeight()));
    }

    @Override
    public boolean logout(final Context context, final Account account) {
        // Removal is started with null as the second argument. This method never checks its
        // outcome and returns true regardless.
        Authenticator.getInstance(context).removeAccount(account, null);
        final RequestArbitor arbitor = Locator.from(context).locate(RequestArbitor.class);
        // onLogoutTimeout runs on the calling thread, before the posted group below can be
        // enqueued.
        arbitor.getController(ImapSessionCacheController.class).onLogoutTimeout();
        // Enqueueing is deferred to the main looper. When the Runnable runs, it builds a fresh
        // mailbox context from the account name alone instead of reusing any existing one, and
        // queues the group on the same arbitor located above.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BaseMailboxContext mailboxContext = new BaseMailboxContext(new MailboxProfile(account.name));
                arbitor.enqueue(new ImapCommandGroup(context, mailboxContext));
            }
        });
        return true;
    }

    /**
     * Handles DRAFT with the NEW_MAIL reason: DraftSendMailParameters are filled like every other
     * factory's, but sent through SendNewMailCommand, the same command NewMailFactory uses.
     */
    static class DraftSendFactory extends BaseSendFactory {
        /**
         * Private constructors still let ImapTransport instantiate these nested factories, because
         * Java gives the enclosing class access to a nested class's private members.
         */
        private DraftSendFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailsContext, SendMessageParams sendMessageParams, ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
            SendMailEditableParameters parameters = new DraftSendMailParameters(mailsContext);
            // The observer is attached before the fields are copied, in the same order in every
            // factory. copySendParams never touches the listener, so the copy cannot replace it.
            parameters.setProgressListener(observer);
            copySendParams(sendMessageParams, parameters);
            return new SendNewMailCommand(context, mailsContext, parameters);
        }
    }

    /**
     * Handles FORWARD with the DRAFT reason, pairing DraftNewEditSendMailParameters with
     * DraftNewEditSendCommand.
     */
    static class DraftNewEditFactory extends BaseSendFactory {
        private DraftNewEditFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailsContext, SendMessageParams sendMessageParams, ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
            SendMailEditableParameters parameters = new DraftNewEditSendMailParameters(mailsContext);
            parameters.setProgressListener(observer);
            copySendParams(sendMessageParams, parameters);
            return new DraftNewEditSendCommand(context, mailsContext, parameters);
        }
    }

    /**
     * Handles FORWARD with the NEW_MAIL reason.
     */
    static class ForwardFactory extends BaseSendFactory {
        private ForwardFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailsContext, SendMessageParams sendMessageParams, ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
            SendMailEditableParameters parameters = new ForwardSendMailParameters(mailsContext);
            parameters.setProgressListener(observer);
            copySendParams(sendMessageParams, parameters);
            return new ForwardSendCommand(context, mailsContext, parameters);
        }
    }

    /**
     * Handles REPLY with the DRAFT reason.
     */
    static class DraftReplyFactory extends BaseSendFactory {
        private DraftReplyFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailsContext, SendMessageParams sendMessageParams, ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
            SendMailEditableParameters parameters = new DraftReplySendMailParameters(mailsContext);
            parameters.setProgressListener(observer);
            copySendParams(sendMessageParams, parameters);
            return new DraftReplySendCommand(context, mailsContext, parameters);
        }
    }

    /**
     * Handles REPLY with the NEW_MAIL reason.
     */
    static class ReplyFactory extends BaseSendFactory {
        private ReplyFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailsContext, SendMessageParams sendMessageParams, ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
            SendMailEditableParameters parameters = new ReplySendMailParameters(mailsContext);
            parameters.setProgressListener(observer);
            copySendParams(sendMessageParams, parameters);
            return new ReplySendCommand(context, mailsContext, parameters);
        }
    }

    /**
     * Registered twice, for the NEW_MAIL and DRAFT types with the DRAFT reason, as two separate
     * instances that behave the same.
     */
    static class DraftEditFactory extends BaseSendFactory {
        private DraftEditFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailsContext, SendMessageParams sendMessageParams, ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
            SendMailEditableParameters parameters = new DraftEditSendMailParameters(mailsContext);
            parameters.setProgressListener(observer);
            copySendParams(sendMessageParams, parameters);
            return new DraftEditSendCommand(context, mailsContext, parameters);
        }
    }

    /**
     * Handles NEW_MAIL with the NEW_MAIL reason, using the plain SendMailParametersImpl.
     */
    static class NewMailFactory extends BaseSendFactory {
        private NewMailFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailsContext, SendMessageParams sendMessageParams, ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
            SendMailEditableParameters parameters = new SendMailParametersImpl(mailsContext);
            parameters.setProgressListener(observer);
            copySendParams(sendMessageParams, parameters);
            return new SendNewMailCommand(context, mailsContext, parameters);
        }
    }

    /**
     * Base of every factory in this class. Only the field copying is shared, while each subclass
     * picks its own parameter class and command.
     */
    abstract static class BaseSendFactory implements SendCommandFactoryBuilder.SendCommandFactory {
        private BaseSendFactory() {
        }

        /**
         * Copies the twelve fields a send needs from the caller's parameters into the target. The
         * login becomes the target's account, and the attachments editor is whatever
         * createAttachmentsEditor returns for this call. Values pass through with no null checks,
         * so a null subject or recipient reaches the target unchanged.
         */
        protected void copySendParams(SendMessageParams sourceParams, SendMailEditableParameters targetParams) {
            targetParams.setSendingModeMessageId(sourceParams.getSendingModeMessageId());
            targetParams.setBundleMessageId(sourceParams.getBundleMessageId());
            targetParams.setMessageBodyPlain(sourceParams.getMessageBodyPlain());
            targetParams.setMessageBodyHtml(sourceParams.getMessageBodyHtml());
            targetParams.setSubject(sourceParams.getSubject());
            targetParams.setCc(sourceParams.getCc());
            targetParams.setBcc(sourceParams.getBcc());
            targetParams.setTo(sourceParams.getTo());
            targetParams.setFrom(sourceParams.getFrom());
            targetParams.setAccount(sourceParams.getLogin());
            targetParams.setAttachmentsEditor(sourceParams.createAttachmentsEditor());
            targetParams.setHasInlineAttaches(sourceParams.isHasInlineAttaches());
        }
    }
}

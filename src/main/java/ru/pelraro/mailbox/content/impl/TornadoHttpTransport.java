/*
 * Turns send and search requests into command objects for the HTTP transport. The constructor
 * fills a lookup from (message type, send reason) pairs to factories: new mail, reply, forward and
 * draft each get a send and a save-draft entry, and redirect gets a send entry only. Sending picks
 * the factory for the params' pair and delegates to it. The base factory copies the common message
 * fields into Tornado send params; the reply, forward and draft factories then add the source
 * message id. Redirect builds its own small param set and a separate redirect command.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.MessagesSearchCommand;
import ru.pelraro.mailbox.cmd.server.TornadoSendCommand;
import ru.pelraro.mailbox.cmd.server.TornadoSendEditableParams;
import ru.pelraro.mailbox.cmd.server.TornadoSendParams;
import ru.pelraro.mailbox.cmd.server.TornadoSendParamsImpl;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandResult;
import unnamed.Command;
import unnamed.ProgressObserver;
import unnamed.AttachmentsUploader;
import unnamed.TornadoRedirectCommand;

@LogConfig(logTag = "TornadoHttpTransport", logLevel = Level.D)
public class TornadoHttpTransport extends HttpTransport {

    /**
     * Filled only in the constructor; the send path only reads it afterwards.
     */
    private final SendCommandFactoryBuilder mSendCommandFactoryBuilder = new SendCommandFactoryBuilder();

    public TornadoHttpTransport() {
        // In each pair the NEW_MAIL reason maps to the SEND_NEW strategy and the DRAFT reason to
        // SAVE_DRAFT.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.NEW_MAIL, new TornadoCommandFactory(TornadoSendCommand.RequestStrategy.SEND_NEW));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.DRAFT, new TornadoCommandFactory(TornadoSendCommand.RequestStrategy.SAVE_DRAFT));

        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.NEW_MAIL, new ReplyCommandFactory(TornadoSendCommand.RequestStrategy.SEND_NEW));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.DRAFT, new ReplyCommandFactory(TornadoSendCommand.RequestStrategy.SAVE_DRAFT));

        // Redirect is registered only for the NEW_MAIL reason; no DRAFT entry exists for it.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REDIRECT, SendMessageReason.NEW_MAIL, new RedirectCommandFactory());

        mSendCommandFactoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.NEW_MAIL, new ForwardCommandFactory(TornadoSendCommand.RequestStrategy.SEND_NEW));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.DRAFT, new ForwardCommandFactory(TornadoSendCommand.RequestStrategy.SAVE_DRAFT));

        mSendCommandFactoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.NEW_MAIL, new DraftCommandFactory(TornadoSendCommand.RequestStrategy.SEND_NEW));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.DRAFT, new DraftCommandFactory(TornadoSendCommand.RequestStrategy.SAVE_DRAFT));
    }

    @Override
    public Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
        // The factory is chosen by the params' type and reason, and its result is returned as is.
        return mSendCommandFactoryBuilder.getFactory(params.getSendMessageType(), params.getSendMessageReason()).createSendCommand(context, mailboxContext, params, progressObserver);
    }

    @Override
    public CommandResult<?, ?> createSearchCommand(Context context, MailboxContext mailboxContext, int folderId, int skip, int limit, int searchType, MailboxSearch mailboxSearch) {
        // The params carry mailbox, search query, folder id, skip offset and search type; the
        // command is only constructed here and this method does not execute it.
        MessagesSearchCommand.Params cmdParams = new MessagesSearchCommand.Params(mailboxContext, mailboxSearch, folderId, skip, searchType);
        return  new MessagesSearchCommand(context, cmdParams);
    }

    /**
     * Reuses all the base message fields and then marks the params with the sending-mode message
     * id as the draft being edited.
     */
    static class DraftCommandFactory extends TornadoCommandFactory {
        public DraftCommandFactory(TornadoSendCommand.RequestStrategy strategy) {
            super(strategy);
        }

        @Override
        protected TornadoSendEditableParams createSendParam(MailboxContext mailboxContext, SendMessageParams params) {
            TornadoSendEditableParams tornadoSendParam = super.createSendParam(mailboxContext, params);
            tornadoSendParam.setDraft(params.getSendingModeMessageId());
            return tornadoSendParam;
        }
    }

    /**
     * Does not extend the base factory, so it has no request strategy; the private constructor
     * allows instances only inside the enclosing class.
     */
    static class RedirectCommandFactory implements SendCommandFactoryBuilder.SendCommandFactory {
        private RedirectCommandFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
            // Only recipients in To, the progress listener and the redirect source id are set; cc,
            // bcc, body, subject and attachments are not copied.
            TornadoSendEditableParams tornadoSendParam = new TornadoSendParamsImpl(mailboxContext);
            tornadoSendParam.setTo(params.getTo());
            tornadoSendParam.setProgressListener(progressObserver);
            tornadoSendParam.setRedirect(params.getSendingModeMessageId());
            return new TornadoRedirectCommand(context, mailboxContext, tornadoSendParam);
        }
    }

    /**
     * Reuses all the base message fields and then records the sending-mode message id as the
     * message being forwarded.
     */
    static class ForwardCommandFactory extends TornadoCommandFactory {
        public ForwardCommandFactory(TornadoSendCommand.RequestStrategy strategy) {
            super(strategy);
        }

        @Override
        protected TornadoSendEditableParams createSendParam(MailboxContext mailboxContext, SendMessageParams params) {
            TornadoSendEditableParams tornadoSendParam = super.createSendParam(mailboxContext, params);
            tornadoSendParam.setForward(params.getSendingModeMessageId());
            return tornadoSendParam;
        }
    }

    /**
     * Reuses all the base message fields and then records the sending-mode message id as the
     * message being replied to.
     */
    static class ReplyCommandFactory extends TornadoCommandFactory {
        public ReplyCommandFactory(TornadoSendCommand.RequestStrategy strategy) {
            super(strategy);
        }

        @Override
        protected TornadoSendEditableParams createSendParam(MailboxContext mailboxContext, SendMessageParams params) {
            TornadoSendEditableParams tornadoSendParam = super.createSendParam(mailboxContext, params);
            tornadoSendParam.setReply(params.getSendingModeMessageId());
            return tornadoSendParam;
        }
    }

    /**
     * Holds the strategy, send-new or save-draft, fixed at construction and passed to every send
     * command it builds.
     */
    static class TornadoCommandFactory implements SendCommandFactoryBuilder.SendCommandFactory {
        protected final TornadoSendCommand.RequestStrategy mRequestStrategy;

        public TornadoCommandFactory(TornadoSendCommand.RequestStrategy requestStrategy) {
            mRequestStrategy = requestStrategy;
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
            // createSendParam is overridable, so subclass ids are already set before the progress
            // listener is attached and the command is built with the strategy.
            TornadoSendEditableParams tornadoSendParam = createSendParam(mailboxContext, params);
            tornadoSendParam.setProgressListener(progressObserver);
            return new TornadoSendCommand(context, mailboxContext, tornadoSendParam, mRequestStrategy);
        }

        protected TornadoSendEditableParams createSendParam(MailboxContext mailboxContext, SendMessageParams params) {
            TornadoSendEditableParams tornadoSendParam = new TornadoSendParamsImpl(mailboxContext);
            tornadoSendParam.setTo(params.getTo());
            tornadoSendParam.setCc(params.getCc());
            tornadoSendParam.setBcc(params.getBcc());
            tornadoSendParam.setFrom(params.getFrom());
            tornadoSendParam.setBodyHtml(params.getMessageBodyHtml());
            tornadoSendParam.setBodyText(params.getMessageBodyPlain());
            // Priority is fixed to NORMAL for every message, whatever the params hold.
            tornadoSendParam.setPriority(TornadoSendParams.Priority.NORMAL);
            // A new attachments editor is taken from the params on each call.
            tornadoSendParam.setAttachmentsEditor(params.createAttachmentsEditor());
            tornadoSendParam.setHasInlineAttaches(params.isHasInlineAttaches());
            tornadoSendParam.setSubject(params.getSubject());
            return tornadoSendParam;
        }
    }
}

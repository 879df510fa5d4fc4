/*
 * Builds the HTTP commands that send mail and search a mailbox. The constructor fills a
 * SendCommandFactoryBuilder with one factory per pair of SendMessageType and SendMessageReason,
 * and createSendCommand picks the factory from the pair carried by the SendMessageParams and
 * delegates to it. Every factory follows the same steps: create its own SendMailEditableParameters
 * subtype for the mailbox context, attach the upload progress observer, copy the shared fields
 * through map, then wrap the parameters in a command. Search requests become a page-numbered
 * SearchMailsRequestCommand with a fixed page size of 100.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.sendmessage.DraftEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftNewEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.RedirectParams;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParametersImpl;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.SearchMailsRequestCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessageParams;

import unnamed.AttachmentsUploader;
import unnamed.Command;
import unnamed.CommandResult;
import unnamed.DraftSendCommand;
import unnamed.ProgressObserver;
import unnamed.RedirectSendCommand;
import unnamed.SendMessageFinalizeCommand;
import unnamed.SendNewMailCommand;

/**
 * {@link HttpTransport} implementation that maps each send message type and reason to a command factory.
 */
public class LegacyHttpTransport extends HttpTransport {

    /**
     * Lookup table from (type, reason) to factory; filled once in the constructor and afterwards
     * only read by createSendCommand.
     */
    private final SendCommandFactoryBuilder mSendCommandFactoryBuilder = new SendCommandFactoryBuilder();

    public LegacyHttpTransport() {
        // Nine pairs are registered here; REDIRECT is registered only with reason NEW_MAIL, so the
        // pair REDIRECT/DRAFT has no entry in this table.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.NEW_MAIL, new SendCommandNewMailNewMailFactory());
        // NEW_MAIL with reason DRAFT and DRAFT with reason DRAFT (below) both use
        // SendCommandDraftFactory, each through its own instance, so both build
        // DraftEditSendMailParameters and a DraftSendCommand.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.DRAFT, new SendCommandDraftFactory());

        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.NEW_MAIL, new SendCommandReplyNewMailFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.DRAFT, new SendCommandReplyDraftFactory());

        mSendCommandFactoryBuilder.addFactory(SendMessageType.REDIRECT, SendMessageReason.NEW_MAIL, new SendCommandRedirectNewMailFactory());

        mSendCommandFactoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.NEW_MAIL, new SendCommandForwardNewMailFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.DRAFT, new SendCommandForwardDraftFactory());

        mSendCommandFactoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.NEW_MAIL, new SendCommandDraftNewMailFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.DRAFT, new SendCommandDraftFactory());
    }

    /**
     * Dispatch only: the type and reason are read from the params, and all building is left to the
     * chosen factory, which receives the same four arguments unchanged.
     */
    @Override
    public Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendMessageParams,
                                     ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
        return mSendCommandFactoryBuilder
                .getFactory(sendMessageParams.getSendMessageType(), sendMessageParams.getSendMessageReason())
                .createSendCommand(context, mailboxContext, sendMessageParams, progressObserver);
    }

    /**
     * Turns the offset-style lastId into a page number counted from 1.
     */
    @Override
    public CommandResult<?, ?> createSearchCommand(Context context, MailboxContext mailboxContext, int lastId, int limit, int filter,
                                                   int sortOrder, MailboxSearch search) {
        // Integer division rounds down after adding one full page, so lastId 0 and filter 0 give
        // 100 / 100 = 1, lastId 99 gives 199 / 100 = 1, and lastId 250 gives 350 / 100 = 3; filter
        // is added to lastId as part of the offset.
        final int pageNumber = (lastId + filter + 100) / 100;
        // The page size 100 matches the divisor above, so each page number covers exactly 100
        // offsets.
        SearchMailsRequestCommand.Params params = new SearchMailsRequestCommand.Params(mailboxContext,
                pageNumber, 100, sortOrder, search);
        return new SearchMailsRequestCommand(context, params);
    }

    /**
     * Shared base of the factories below: it holds only the field copying in map, while each
     * subclass chooses the parameter class and the command class.
     */
    static abstract class HttpSendCommandFactory implements SendCommandFactoryBuilder.SendCommandFactory {

        /**
         * A private constructor of a nested class can still be called by the other classes nested
         * in LegacyHttpTransport, so only these factories can extend it.
         */
        private HttpSendCommandFactory() {
        }

        /**
         * Copies the fields the commands need from the caller's SendMessageParams into the freshly
         * created destination; each factory calls it after setting the progress listener and
         * before constructing the command, so the command receives filled parameters.
         */
        protected void map(SendMessageParams aSource, SendMailEditableParameters aDestination) {
            aDestination.setSendingModeMessageId(aSource.getSendingModeMessageId());
            aDestination.setBundleMessageId(aSource.getBundleMessageId());

            aDestination.setMessageBodyPlain(aSource.getMessageBodyPlain());

            aDestination.setMessageBodyHtml(aSource.getMessageBodyHtml());

            aDestination.setSubject(aSource.getSubject());

            aDestination.setCc(aSource.getCc());
            aDestination.setBcc(aSource.getBcc());
            aDestination.setTo(aSource.getTo());
            aDestination.setFrom(aSource.getFrom());

            // The destination's account is taken from the sender params' login.
            aDestination.setAccount(aSource.getLogin());
            // createAttachmentsEditor is called once per mapping, so each command built gets the
            // result of its own call.
            aDestination.setAttachmentsEditor(aSource.createAttachmentsEditor());
            aDestination.setHasInlineAttaches(aSource.isHasInlineAttaches());
        }

    }

    /**
     * Plain new mail: generic SendMailParametersImpl sent by SendNewMailCommand.
     */
    static class SendCommandNewMailNewMailFactory extends HttpSendCommandFactory {

        private SendCommandNewMailNewMailFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendMessageParams, ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
            SendMailEditableParameters mailParameters = new SendMailParametersImpl(mailboxContext);
            mailParameters.setProgressListener(progressObserver);
            map(sendMessageParams, mailParameters);
            return new SendNewMailCommand(context, mailboxContext, mailParameters);
        }
    }

    /**
     * Used for both NEW_MAIL/DRAFT and DRAFT/DRAFT: DraftEditSendMailParameters wrapped in a
     * DraftSendCommand.
     */
    static class SendCommandDraftFactory extends HttpSendCommandFactory {

        private SendCommandDraftFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendMessageParams,
                                         ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
            SendMailEditableParameters mailParameters = new DraftEditSendMailParameters(mailboxContext);
            mailParameters.setProgressListener(progressObserver);
            map(sendMessageParams, mailParameters);
            return new DraftSendCommand(context, mailboxContext, mailParameters);
        }
    }

    /**
     * A reply with reason NEW_MAIL: ReplySendMailParameters sent by ReplySendMessageCmd.
     */
    static class SendCommandReplyNewMailFactory extends HttpSendCommandFactory {

        private SendCommandReplyNewMailFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendMessageParams, ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
            SendMailEditableParameters mailParameters = new ReplySendMailParameters(mailboxContext);
            mailParameters.setProgressListener(progressObserver);
            map(sendMessageParams, mailParameters);
            return new ReplySendMessageCmd(context, mailboxContext, mailParameters);
        }

    }

    /**
     * A reply with reason DRAFT is the only DRAFT-reason case that does not end in
     * DraftSendCommand; it pairs DraftReplySendMailParameters with SendMessageFinalizeCommand.
     */
    static class SendCommandReplyDraftFactory extends HttpSendCommandFactory {

        private SendCommandReplyDraftFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendMessageParams,
                                         ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
            SendMailEditableParameters mailParameters = new DraftReplySendMailParameters(mailboxContext);
            mailParameters.setProgressListener(progressObserver);
            map(sendMessageParams, mailParameters);
            return new SendMessageFinalizeCommand(context, mailboxContext, mailParameters);
        }

    }

    /**
     * Redirect, registered only for reason NEW_MAIL: RedirectParams sent by RedirectSendCommand.
     */
    static class SendCommandRedirectNewMailFactory extends HttpSendCommandFactory {

        private SendCommandRedirectNewMailFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendMessageParams,
                                         ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
            SendMailEditableParameters mailParameters = new RedirectParams(mailboxContext);
            mailParameters.setProgressListener(progressObserver);
            map(sendMessageParams, mailParameters);
            return new RedirectSendCommand(context, mailboxContext, mailParameters);
        }

    }

    /**
     * A forward with reason NEW_MAIL: ForwardSendMailParameters sent by ForwardSendMessageCmd.
     */
    static class SendCommandForwardNewMailFactory extends HttpSendCommandFactory {

        private SendCommandForwardNewMailFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendMessageParams, ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
            SendMailEditableParameters mailParameters = new ForwardSendMailParameters(mailboxContext);
            mailParameters.setProgressListener(progressObserver);
            map(sendMessageParams, mailParameters);
            return new ForwardSendMessageCmd(context, mailboxContext, mailParameters);
        }
    }

    /**
     * A forward with reason DRAFT goes through DraftSendCommand with
     * DraftNewEditSendMailParameters rather than any forward-specific parameters.
     */
    static class SendCommandForwardDraftFactory extends HttpSendCommandFactory {

        private SendCommandForwardDraftFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendMessageParams,
                                         ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
            SendMailEditableParameters mailParameters = new DraftNewEditSendMailParameters(mailboxContext);
            mailParameters.setProgressListener(progressObserver);
            map(sendMessageParams, mailParameters);
            return new DraftSendCommand(context, mailboxContext, mailParameters);
        }

    }

    /**
     * A DRAFT type with reason NEW_MAIL uses DraftSendMailParameters instead of the edit variant
     * used for reason DRAFT, still in a DraftSendCommand.
     */
    static class SendCommandDraftNewMailFactory extends HttpSendCommandFactory {

        private SendCommandDraftNewMailFactory() {
        }

        @Override
        public Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendMessageParams,
                                         ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
            SendMailEditableParameters mailParameters = new DraftSendMailParameters(mailboxContext);
            mailParameters.setProgressListener(progressObserver);
            map(sendMessageParams, mailParameters);
            return new DraftSendCommand(context, mailboxContext, mailParameters);
        }

    }

}

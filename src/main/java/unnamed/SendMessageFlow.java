/*
 * Runs the send-message pipeline as a chain of commands. The constructor queues only a login
 * command, and step objects, subscribed by command class, each react to one command's result by
 * queuing the next command. Subclasses set the order with addStep followed by chainStep. Steps are
 * inner classes sharing the flow's state: currentResult holds the login parameters, message holds
 * the built MIME message, and params holds the edited send parameters. Observer steps register the
 * flow on their command and add their size to progressBase when it finishes, so reportProgress
 * turns per-step byte counts into a running total measured against getSize().
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.settings.SentMsgImapSettingsActivity;
import ru.pelraro.mailbox.cmd.imap.ImapValuesConverter;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The flow observes the step commands and is in turn observable by outside listeners, re-emitting
 * step progress shifted by progressBase.
 */
class SendMessageFlow extends ResultCommandChain implements SizeProvider, ProgressObserver<AttachmentsUploader.UploadProgress>, ProgressObservable<AttachmentsUploader.UploadProgress> {
    private final Context context;
    private final MailboxContext mailboxContext;
    private final SendMailParameters params;
    /**
     * Outside listeners, including any progress listener found in the send parameters; every
     * progress event ends up here.
     */
    private final ProgressObservable<AttachmentsUploader.UploadProgress> observers = new ObserverList<>();
    /**
     * Observer steps in registration order; the sum of their sizes gives totalSize.
     */
    private final List<AbstractObserverStep<?, ?, ?, ?>> steps = new ArrayList<>();
    /**
     * Login parameters taken from an OK login result. Stays null until one arrives, and is passed
     * to the build and send commands.
     */
    private ImapLoginParams currentResult;
    /**
     * Estimated total bytes across observer steps; it is only read and rewritten inside
     * synchronized methods.
     */
    private long totalSize;
    /**
     * Built MIME message, null until MessageSentHandler stores it. Once it is set, the size
     * estimates switch from attachment sums to the message size.
     */
    private MimeMessage message;
    /**
     * Summed sizes of observer steps whose commands have finished; added to each step-local
     * progress update.
     */
    private long progressBase;

    SendMessageFlow(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        // Uses an AccountAuthenticatorAdapter for the given context as the token provider.
        this(context, mailboxContext, params, new AccountAuthenticatorAdapter(context));
    }

    SendMessageFlow(Context context, MailboxContext mailboxContext, SendMailParameters params, AccountTokenProvider accountTokenProvider) {
        this.context = context;
        this.mailboxContext = mailboxContext;
        // Works on the result of params.edit, so the unique id and the listener hookup below apply
        // to the parameters every step reads.
        SendMailEditableParameters newParams = params.edit(mailboxContext);
        // Each flow gets a fresh id from RandomIdGenerator.randomString(8).
        newParams.setUniqueMessageId(RandomIdGenerator.randomString(8));
        if (newParams.getProgressListener() != null) {
            addObserver(newParams.getProgressListener());
        }
        this.params = newParams;

        // These handlers track shared state apart from the step chain. The login result feeds
        // currentResult, the attachment loader's result rewrites the attachment lists, and the
        // build result sets message.
        subscribeByClass(ImapLoginCommandHolder.class, new SentFolderResultHandler());
        subscribeByClass(ImapAttachmentLoader.class, new AttachmentsResultHandler());
        subscribeByClass(MessageBuildCommand.class, new MessageSentHandler());
        // The login command is the only command queued here; everything else starts from its
        // result, through steps that subclasses register with addStep.
        addCommand(new ImapLoginCommandHolder(context, mailboxContext, accountTokenProvider));
    }

    public void reportProgress(AttachmentsUploader.UploadProgress update) {
        // Shifts the step-local byte count by progressBase, passing the file name and finished
        // flag through. Example: finished steps total 1000 bytes and the current one reports 500,
        // so observers see 1500.
        notifyProgress(new AttachmentsUploader.UploadProgress(progressBase + update.getProgressBytes(), update.getFileName(), update.isFinished()));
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

    @Override
    public void notifyObservers(AttachmentsUploader.UploadProgress data) {
        // Forwards the update as it is, without the progressBase offset that updateProgress
        // applies.
        notifyProgress(data);
    }

    public void notifyProgress(AttachmentsUploader.UploadProgress progressState) {
        observers.notifyObservers(progressState);
    }

    @Override
    public void updateProgress(AttachmentsUploader.UploadProgress data) {
        // Step commands that the flow observes call this, so their progress receives the offset.
        reportProgress(data);
    }

    @Override
    public synchronized long getSize() {
        return totalSize;
    }

    /**
     * Recomputes from scratch on every call, so estimates that changed once message was set
     * replace the earlier ones. Example: an attachment step of 3000 plus a send step of 12192
     * gives 15192.
     */
    private synchronized long computeTotalSize() {
        totalSize = 0;
        for (AbstractObserverStep<?, ?, ?, ?> step : steps) {
            totalSize += step.getStepSize();
        }

        return totalSize;
    }

    /**
     * Only AbstractObserverStep instances count toward the size; plain steps take part in the
     * chain but add nothing. The step is subscribed to results of key, and the returned delegate
     * is bound to the step's output class, so the next chainStep listens to that command.
     */
    protected synchronized <C1 extends Command<?, R1>, R1, C2 extends Command<?, R2>, R2> CommandDelegate<C2, R2> registerStep(Class<? extends C1> key, AbstractStep<C1, R1, C2, R2> step) {
        if (step instanceof AbstractObserverStep) {
            steps.add((AbstractObserverStep<?, ?, ?, ?>) step);
            computeTotalSize();
        }
        return new CommandDelegate<>(subscribeByClass(key, (CallbackDispatcher.ResultCallback2<C1, R1>) step), step.getStepClass());
    }

    /**
     * These factories exist because the steps are inner classes bound to this flow's state; a
     * subclass picks which ones to chain.
     */
    @NonNull
    protected ValidationStep<Command<?, Object>, Object> createDefaultStep() {
        return new ValidationStep<>();
    }

    @NonNull
    protected ValidationStep<SendMessageCommand, CommandStatus<AsyncCommandResult>> createResultStep() {
        return new ValidationStep<>();
    }

    @NonNull
    protected ImapMessageStep<SendMessageCommand, CommandStatus<AsyncCommandResult>> createImapMessageStep(long folderId, Flags.Flag... flags) {
        return new ImapMessageStep<>(folderId, flags);
    }

    @NonNull
    protected MimeSaveStep<MessageBuildCommand, CommandStatus<? extends MimeMessage>> createMimeSaveStep(long folderId, Flags.Flag... flag) {
        return new MimeSaveStep<>(folderId, flag);
    }

    @NonNull
    protected SendSizeStep<MessageBuildCommand, CommandStatus<? extends MimeMessage>> createSendSizeStep() {
        return new SendSizeStep<>();
    }

    @NonNull
    protected MessageBuildStep<ImapAttachmentLoader, Object> createBuildMessageStep() {
        return new MessageBuildStep<>();
    }

    @NonNull
    protected MessageBuildStep<ImapLoginCommandHolder, Object> createSendStep() {
        return new MessageBuildStep<>();
    }

    @NonNull
    protected AttachmentsCheckStep<ImapLoginCommandHolder, Object> createAttachmentsCheckStep() {
        return new AttachmentsCheckStep<>();
    }

    @NonNull
    protected ImapValuesConverterStep<MessageCheckAppendGroup, Object> createConverterStep() {
        return new ImapValuesConverterStep<>();
    }

    @NonNull
    protected ImapValuesConverterStep<SendMessageCommand, CommandStatus<AsyncCommandResult>> createImapResultStep() {
        return new ImapValuesConverterStep<>();
    }

    protected boolean shouldSaveToSent(Context context, MailboxContext mailboxContext) {
        // Reads the save-to-Sent setting for the profile's login; subclass constructors consult
        // it.
        return SentMsgImapSettingsActivity.isSaveSentEnabled(context, mailboxContext.getProfile().getLogin());
    }

    /**
     * Starts a chain: the given step runs on the login command's result.
     */
    protected <C extends Command<?, R>, R> CommandDelegate<C, R> addStep(AbstractStep<ImapLoginCommandHolder, Object, C, R> step) {
        return registerStep(ImapLoginCommandHolder.class, step);
    }

    public class CommandDelegate<C extends Command<?, R>, R> implements CallbackDispatcher.Subscription {
        private final CallbackDispatcher.Subscription delegate;
        private final Class<C> stepClass;

        public CommandDelegate(CallbackDispatcher.Subscription delegate, Class<C> stepClass) {
            this.delegate = delegate;
            this.stepClass = stepClass;
        }

        /**
         * Attaches the step to the output command of the previous link and returns a delegate for
         * the next link.
         */
        protected <C2 extends Command<?, R2>, R2> CommandDelegate<C2, R2> chainStep(AbstractStep<C, R, C2, R2> step) {
            return registerStep(stepClass, step);
        }

        /**
         * Ends a chain with a plain callback, which counts toward neither size nor progress.
         */
        protected CallbackDispatcher.Subscription chainAction(CallbackDispatcher.ResultCallback2<? super C, R> action) {
            return subscribeByClass(stepClass, action);
        }
    }

    public abstract class AbstractStep<C1 extends Command<?, R1>, R1, C2 extends Command<?, R2>, R2> implements CallbackDispatcher.ResultCallback2<C1, R1> {
        private final Class<C2> stepClass;

        protected AbstractStep(Class<C2> stepClass) {
            this.stepClass = stepClass;
        }

        protected abstract C2 createCommand();

        @Override
        public void onResult(CallbackDispatcher.ControlPort controlPort, C1 command, R1 result) {
            // By default the step only queues the next command; observer steps override this to
            // track progress.
            controlPort.enqueueCommand(createCommand());
        }

        protected Class<C2> getStepClass() {
            return stepClass;
        }
    }

    public abstract class AbstractObserverStep<C1 extends Command<?, R1>, R1, C2 extends Command<?, R2> & ProgressObservable<AttachmentsUploader.UploadProgress>, R2> extends AbstractStep<C1, R1, C2, R2> {

        protected AbstractObserverStep(Class<C2> stepClass) {
            super(stepClass);
        }

        @Override
        public void onResult(CallbackDispatcher.ControlPort controlPort, C1 command, R1 result) {
            // When the new command finishes, the flow stops observing it and adds the step size,
            // read at that moment, to progressBase.
            CallbackDispatcher.ResultCallback2<C2, R2> callback = new CallbackDispatcher.ResultCallback2<C2, R2>() {
                @Override
                public void onResult(CallbackDispatcher.ControlPort controlPort, C2 command, R2 result) {
                    command.removeObserver(SendMessageFlow.this);
                    progressBase += getStepSize();
                }
            };
            C2 commandToRun;
            (commandToRun = createCommand()).addObserver(SendMessageFlow.this);
            // Hands the command over together with its completion callback, instead of through
            // enqueueCommand as the base step does.
            controlPort.subscribe(commandToRun, callback);
        }

        /**
         * Estimated bytes for this step, used both in totalSize and when advancing progressBase.
         */
        public abstract long getStepSize();
    }

    public class ValidationStep<C extends Command<?, ? extends R>, R> implements CallbackDispatcher.ResultCallback2<C, R> {

        protected ValidationStep() {
        }

        @Override
        public void onResult(CallbackDispatcher.ControlPort controlPort, Command command, Object result) {
            String messageId = params.getSendingModeMessageId();
            // Without a sending-mode message id the flow finishes with OK; otherwise the message
            // is moved by that id and no result is set here.
            if (TextUtils.isEmpty(messageId)) {
                setResult(new CommandStatus.OK<>());
            } else {
                controlPort.enqueueCommand(new MoveToUnknownFolderCommand(context, mailboxContext, new String[]{messageId}));
            }
        }
    }

    public class SentFolderResultHandler implements CallbackDispatcher.ResultCallback2<ImapLoginCommandHolder, Object> {

        protected SentFolderResultHandler() {
        }

        @Override
        public void onResult(CallbackDispatcher.ControlPort controlPort, ImapLoginCommandHolder command, Object result) {
            // Non-OK login results leave currentResult as it was, which is null if no OK result
            // has arrived.
            if (result instanceof CommandStatus.OK) {
                currentResult = ((CommandStatus.OK<ImapLoginParams>) result).getData();
            }
        }
    }

    public class MessageSentHandler<T extends MimeMessage> extends ResultOkHandler<T> {

        protected MessageSentHandler() {
        }

        @Override
        protected void handleOk(CallbackDispatcher.ControlPort controlPort, T message) {
            // From now on, sized steps report message.getSize() instead of attachment sums.
            SendMessageFlow.this.message = message;
            // Recomputing the total here replaces the attachment-based estimates with real sizes;
            // observers receive the current base together with the new total.
            notifyProgress(new AttachmentsUploader.UploadProgress(progressBase, null, computeTotalSize()));
        }
    }

    public class ImapMessageStep<C extends Command<?, R>, R> extends AbstractSizedStep {

        public ImapMessageStep(long folderId, Flags.Flag... flags) {
            super(MessageCheckAppendGroup.class, flags, folderId);
        }

        @Override
        protected Command createCommand() {
            return buildImapCommand();
        }

        protected MessageCheckAppendGroup buildImapCommand() {
            // Reads message when the command is created, so this step must come after the build
            // result.
            return new MessageCheckAppendGroup(context, mailboxContext, getFolderId(), message, getFlags());
        }
    }

    public class MimeSaveStep<C extends Command<?, R>, R> extends AbstractSizedStep {

        public MimeSaveStep(long folderId, Flags.Flag... flags) {
            super(ImapAppendMessageGroup.class, flags, folderId);
        }

        @Override
        protected Command createCommand() {
            return buildMimeStep();
        }

        /**
         * fileName is always null as set by the constructor, so the folder id form is used.
         */
        protected ImapAppendMessageGroup buildMimeStep() {
            String fileName = getFileName();
            return fileName == null ? new ImapAppendMessageGroup(context, mailboxContext, getFolderId(), message, getFlags()) :
                    new ImapAppendMessageGroup(context, mailboxContext, fileName, message, getFlags());
        }
    }

    public abstract class AbstractSizedStep<C extends Command<?, R>, R, C2 extends ImapAppendMessageGroup> extends AbstractObserverStep<C, R, C2, Object> {
        private final Flags.Flag[] flags;
        private final long folderId;
        private final String fileName;

        public AbstractSizedStep(Class<C2> stepClass, Flags.Flag[] flags, long folderId) {
            super(stepClass);
            // Copied both here and in getFlags, so neither the caller's varargs array nor anyone
            // holding the returned array can change the stored flags.
            this.flags = Arrays.copyOf(flags, flags.length);
            this.folderId = folderId;
            this.fileName = null;
        }

        @Override
        public long getStepSize() {
            // Before the build, the size is the sum of added plus kept attachment sizes; after it,
            // the real message size, or 0 if reading it throws.
            if (message == null) {
                AttachmentsEditor attachmentsEditor = params.getAttachmentsEditor();
                return attachmentsEditor.sumFileSizes(attachmentsEditor.getAddedAttachments()) +
                        attachmentsEditor.sumFileSizes(attachmentsEditor.getKeptInitialAttachments());
            } else {
                long s = 0;
                try {
                    s = message.getSize();
                } catch (MessagingException e) {
                }
                return s;
            }
        }

        protected long getFolderId() {
            return folderId;
        }

        public String getFileName() {
            return fileName;
        }

        protected Flags.Flag[] getFlags() {
            return Arrays.copyOf(flags, flags.length);
        }
    }

    abstract class ResultOkHandler<S> implements CallbackDispatcher.ResultCallback2<Command<?, CommandStatus<S>>, CommandStatus<S>> {

        private ResultOkHandler() {
        }

        @Override
        public void onResult(CallbackDispatcher.ControlPort controlPort, Command<?, CommandStatus<S>> command, CommandStatus<S> result) {
            // Non-OK results are dropped; only the data of an OK result reaches handleOk.
            if (result instanceof CommandStatus.OK) {
                handleOk(controlPort, result.getData());
            }
        }

        protected abstract void handleOk(CallbackDispatcher.ControlPort controlPort, S result);
    }

    abstract class OkResultHandler implements CallbackDispatcher.ResultCallback2<ImapAttachmentLoader, Object> {

        private OkResultHandler() {
        }

        @Override
        public final void onResult(CallbackDispatcher.ControlPort controlPort, ImapAttachmentLoader command, Object result) {
            // The same filtering for the attachment loader; onResult is final, so subclasses only
            // ever see OK results.
            if (result instanceof CommandStatus.OK) {
                handleOk(CommandStatus.OK.class.cast(result));
            }
        }

        protected abstract void handleOk(CommandStatus.OK result);
    }

    public class AttachmentsResultHandler extends OkResultHandler {

        protected AttachmentsResultHandler() {
        }

        @Override
        protected void handleOk(CommandStatus.OK ok) {
            // Loaded attachments become added attachments while the initial and inline lists are
            // emptied, so MessageBuildCommand, which reads only added attachments, includes them.
            AttachmentsEditor attachmentsEditor = params.getAttachmentsEditor();
            attachmentsEditor.replaceInitialAttachments(new ArrayList());
            attachmentsEditor.replaceInlineAttachments(new ArrayList());
            attachmentsEditor.appendAddedAttachments((List) ok.getData());
        }
    }

    public class MessageBuildStep<C extends Command<?, R>, R> extends AbstractStep {

        protected MessageBuildStep() {
            super(MessageBuildCommand.class);
        }

        @Override
        protected Command createCommand() {
            return buildMessageCommand();
        }

        protected MessageBuildCommand buildMessageCommand() {
            // Uses currentResult when the command is created, so the login result must already
            // have been handled.
            return new MessageBuildCommand(currentResult, params, context);
        }
    }

    public class AttachmentsCheckStep<C extends Command<?, R>, R> extends AbstractObserverStep {

        protected AttachmentsCheckStep() {
            super(ImapAttachmentLoader.class);
        }

        @Override
        protected Command createCommand() {
            return buildAttachmentsCommand();
        }

        protected ImapAttachmentLoader buildAttachmentsCommand() {
            // The loader gets the kept initial and inline attachments plus the sending-mode
            // message id; added attachments are not loaded here.
            List attachInfos = new ArrayList<>();
            attachInfos.addAll(params.getAttachmentsEditor().getKeptInitialAttachments());
            attachInfos.addAll(params.getAttachmentsEditor().getInlineAttachments());
            String messageId = params.getSendingModeMessageId();
            return new ImapAttachmentLoader(context, mailboxContext, attachInfos, messageId);
        }

        @Override
        public long getStepSize() {
            AttachmentsEditor attachmentsEditor = params.getAttachmentsEditor();
            // Sized by kept initial attachments only; inline attachments are not counted.
            return attachmentsEditor.sumFileSizes(attachmentsEditor.getKeptInitialAttachments());
        }
    }

    public class ImapValuesConverterStep<C extends Command<?, R>, R> extends AbstractStep {

        protected ImapValuesConverterStep() {
            super(ImapValuesConverterCommand.class);
        }

        @Override
        protected Command createCommand() {
            return buildConverterCommand();
        }

        protected ImapValuesConverterCommand buildConverterCommand() {
            // Parses the sending-mode message id into a MessageUid for the converter command.
            MessageUid mailMessageId = new ImapValuesConverter().parseMessageId(params.getSendingModeMessageId());
            return new ImapValuesConverterCommand(context, mailboxContext, mailMessageId);
        }
    }

    public class SendSizeStep<C extends Command<?, R>, R> extends AbstractObserverStep {

        protected SendSizeStep() {
            super(SendMessageCommand.class);
        }

        @Override
        protected Command createCommand() {
            return buildSizeCommand();
        }

        protected SendMessageCommand buildSizeCommand() {
            // Needs both message and currentResult, which are set by the build and login results.
            return new SendMessageCommand(message, currentResult);
        }

        @Override
        public long getStepSize() {
            if (message == null) {
                // no message built yet: attachment sizes plus a fixed overhead per attachment
                AttachmentsEditor attachmentsEditor = params.getAttachmentsEditor();
                // Example: one added 1000-byte and one kept 3000-byte attachment give 1000 + 3000
                // + 2 × 4096 = 12192.
                return attachmentsEditor.sumFileSizes(attachmentsEditor.getAddedAttachments()) +
                        attachmentsEditor.sumFileSizes(attachmentsEditor.getKeptInitialAttachments()) +
                        (attachmentsEditor.getAddedAttachments().size() + attachmentsEditor.getKeptInitialAttachments().size()) * 4096;
            } else {
                try {
                    return message.getSize();
                } catch (MessagingException e) {
                    return 0;
                }
            }
        }
    }
}

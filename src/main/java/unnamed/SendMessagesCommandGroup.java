/*
 * Runs as a self-extending queue. Each result of SelectFirstSendMessagePersistParamsCmd either
 * ends the pass or starts one message's chain: mark it SENDING, load its account profile, run the
 * transport's send command. Every outcome of that chain queues a fresh selection. onExecuteCommand
 * routes each finished sub-command to its handler, by type or, for the send command, by identity.
 * mSendParams carries the current message between handlers and is replaced on each selection.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailapp.service.sendmessage.NotificationType;
import ru.pelraro.mailbox.cmd.database.SelectMailboxProfileCommand;
import ru.pelraro.mailbox.cmd.sendmessage.ChangeMessagePersistParamsStateCmd;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SelectFirstSendMessagePersistParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends the queued messages one after the other, oldest first, through the transport of each
 * message's account: a sent message's params are deleted, a failed one is marked ERROR and gets an
 * error notification. When the queue is empty the stored attachment files are cleared.
 */
@LogConfig(logLevel = Level.D, logTag = "SendMessagesCommandGroup")
public class SendMessagesCommandGroup extends Command<Context, Object> {

    private static final Log LOG = Log.getLog(SendMessagesCommandGroup.class);

    private final SendMessageCallbacks mCallbacks;
    /**
     * Volatile, so a thread reading getSendParams sees the message last selected, or null once
     * nothing is left.
     */
    private volatile SendMessagePersistParamsImpl mSendParams;
    private SendingMailProgressListener mProgressListener;
    /**
     * Set in onProfileSelected and compared in onExecuteCommand; each message gets its own.
     */
    private CommandResult<?, ?> mSendCommand;

    public SendMessagesCommandGroup(Context context, SendMessageCallbacks callbacks) {
        super(context);
        mCallbacks = callbacks;
        // The first selection; every later one is queued by a handler below.
        addCommand(new SelectFirstSendMessagePersistParamsCmd(context));
    }

    public SendMessagePersistParamsImpl getSendParams() {
        return mSendParams;
    }

    /**
     * Stops the message being sent now; the messages after it are left for the next pass.
     */
    public void stopSending() {
        // After cancel, onSent returns before queueing anything, so no further message is selected
        // in this pass.
        cancel();
    }

    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof SelectFirstSendMessagePersistParamsCmd) {
            onParamsSelected(result);
        } else if (command instanceof SelectMailboxProfileCommand) {
            onProfileSelected(result);
        } else if (command == mSendCommand) {
            onSent(result);
        }
        return result;
    }

    private void onParamsSelected(Object result) {
        // A failed or missing selection is treated as an empty queue.
        SendMessagePersistParamsImpl params = CommandStatusUtils.statusOK(result)
                ? (SendMessagePersistParamsImpl) ((AsyncDbHandler.CommonResponse) result).getItem() : null;
        mSendParams = params;
        if (params == null) {
            // Nothing to send: only this check is queued and no further selection, so the loop
            // stops here.
            addCommand(new SendParamsCountCheckCommand(getParams()));
        } else if (!mCallbacks.isParamSending(params.getId())) {
            // An id the service holds was just cancelled or edited; its state change is queued in
            // the service and the next pass goes on from there.
            addCommand(new ChangeMessagePersistParamsStateCmd(getParams(),
                    new ChangeMessagePersistParamsStateCmd.StateChangeParams(params.getId(), SendMessageState.SENDING)));
            // The state change is queued ahead of the profile load, so the message is marked
            // SENDING before its account is looked up.
            addCommand(new SelectMailboxProfileCommand(getParams(), params.getLogin()));
        }
    }

    private void onProfileSelected(Object result) {
        SendMessagePersistParamsImpl params = mSendParams;
        // A profile that cannot be loaded fails the message the same way a failed send does.
        if (!CommandStatusUtils.statusOK(result)) {
            onSendFailed(params, result);
            return;
        }
        MailboxProfile profile = (MailboxProfile) ((AsyncDbHandler.CommonResponse) result).getItem();
        BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);
        // One listener per message, kept in mProgressListener so onSent can stop it; the send
        // command's upload progress reaches it through the observer below.
        final SendingMailProgressListener listener = new SendingMailProgressListener(getParams(), params, mCallbacks);
        mProgressListener = listener;
        mSendCommand = mailboxContext.getTransport().createSendCommand(getParams(), mailboxContext, params,
                new ProgressObserver<AttachmentsUploader.UploadProgress>() {
                    @Override
                    public void updateProgress(AttachmentsUploader.UploadProgress progress) {
                        listener.onProgress(progress);
                    }
                });
        // Only send commands that are SizeProviders hand one to the listener; the others run
        // without it.
        if (mSendCommand instanceof SizeProvider) {
            listener.setSizeProvider((SizeProvider) mSendCommand);
        }
        // The sending notification shows only when the send takes longer than a moment.
        listener.sendMessage(true);
        addCommand(mSendCommand);
    }

    private void onSent(Object result) {
        SendMessagePersistParamsImpl params = mSendParams;
        // Held while the notification is cleared, so a delayed progress post cannot bring it back.
        mProgressListener.lockSend();
        try {
            mProgressListener.stop();
            // Runs before the cancel check, so even a stopped send gets this SENDING notification
            // call.
            mCallbacks.showNotification(params.getGeneratedParamId(), params.getLogin(), true, NotificationType.SENDING);
        } finally {
            mProgressListener.unlockSend();
        }
        if (isCancelled()) {
            // The service moves a stopped message to its new state itself.
            return;
        }
        if (result instanceof CommandStatus.OK) {
            LOG.d("Message sent: " + params.getId());
            // A success also calls for the WAITING and ERROR notifications of this message, which
            // onSendFailed sets after an earlier failed attempt.
            mCallbacks.showNotification(params.getGeneratedParamId(), params.getLogin(), true,
                    NotificationType.WAITING, NotificationType.ERROR);
            // The delete is queued before the next selection, so the sent message cannot be chosen
            // again.
            addCommand(new DeleteSendMessageParamsCmd(getParams(), params.getId()));
            addCommand(new SelectFirstSendMessagePersistParamsCmd(getParams()));
        } else {
            onSendFailed(params, result);
        }
    }

    /**
     * Reached from a failed profile load or a failed send; params is the message chosen by the
     * last selection.
     */
    private void onSendFailed(SendMessagePersistParamsImpl params, Object result) {
        LOG.w("Message not sent: " + params.getId() + ", " + result);
        // Run at once instead of queued, so the ERROR state is stored before the selection queued
        // at the end of this method runs.
        new ChangeMessagePersistParamsStateCmd(getParams(),
                new ChangeMessagePersistParamsStateCmd.StateChangeParams(params.getId(), SendMessageState.ERROR)).execute();
        mCallbacks.showNotification(params.getGeneratedParamId(), params.getLogin(), true, NotificationType.WAITING);
        NotificationParams notificationParams = NotificationParams.builder()
                .setDraft(params.getSendMessageReason() == SendMessageReason.DRAFT)
                .setAccessError(result instanceof CommandStatus.NO_AUTH)
                .build();
        mCallbacks.updateNotification(params, NotificationType.ERROR, notificationParams);
        // The loop goes on with the next message even after a failure.
        addCommand(new SelectFirstSendMessagePersistParamsCmd(getParams()));
    }
}

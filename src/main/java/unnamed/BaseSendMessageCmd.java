/*
 * Queues commands on the mailbox command: the send, optionally preceded by a command for the
 * source message's attachments, and after a successful send a flag command from the subclass.
 * onExecuteCommand watches each finished command. A failed attachments step removes the queued
 * send and becomes the result; otherwise the send's status becomes the result.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends a reply or a forward through the send flow and, once it went out, marks the source
 * message locally (replied or forwarded). With attachments of the source message, their command
 * runs first and a failure stops the send.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseSendMessageCmd")
public abstract class BaseSendMessageCmd extends BaseMailboxCommand {

    protected final SendMailParameters mParams;

    private CommandResult<?, ?> mAttachesCommand;
    private CommandResult<?, ?> mSendCommand;

    public BaseSendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext);
        mParams = params;
        // Runs inside the constructor after mParams is set; an override of doSend therefore runs
        // before the subclass's own field initializers.
        doSend();
    }

    protected abstract CommandStatusUtils<FilterKey<String>, MailMessage, String> createFlagCommand(SendMailParameters sendMailParameters);

    /**
     * The attachments of the source message, by their server file ids.
     */
    protected CommandResult createAttachesCommand() {
        return new AttachmentsCmds.Base(mContext, getMailboxContext()) {
            @Override
            protected List<String> getAttaches() {
                return mParams.getAttachmentsEditor().getServerFileIds();
            }
        };
    }

    protected void doSend() {
        addSendCommand();
    }

    private void addSendCommand() {
        // Forward parameters choose ForwardSendCommand; any other SendMailParameters choose
        // ReplySendCommand.
        mSendCommand = mParams instanceof ForwardSendMailParameters
                ? new ForwardSendCommand(mContext, getMailboxContext(), mParams)
                : new ReplySendCommand(mContext, getMailboxContext(), mParams);
        addCommand(mSendCommand);
    }

    protected void sendWithAttaches() {
        mAttachesCommand = createAttachesCommand();
        addCommand(mAttachesCommand);
        // Not doSend(): subclasses override it to call this method.
        addSendCommand();
    }

    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Commands are compared by identity with the stored ones, so only these two instances get
        // this handling; the flag command added later passes straight through.
        if (command == mAttachesCommand && !(result instanceof CommandStatus.OK)) {
            // Drops the send queued behind the attachments, so nothing goes out without them.
            removeAllCommands();
            setResult(result);
        } else if (command == mSendCommand) {
            setResult(result);
            if (result instanceof CommandStatus.OK) {
                addCommand(createFlagCommand(mParams));
            }
        }
        return result;
    }
}

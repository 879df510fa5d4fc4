package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a message made from another one (a redirect) and, once the server took it, marks the
 * original locally with the flag that the subclass's command sets. The send's status is the
 * command's result.
 */
public abstract class FlaggingSendCommand extends BaseMailboxCommand {

    protected final SendMailParameters mParameters;

    private CommandResult<?, ?> mSendCommand;

    public FlaggingSendCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext);
        mParameters = parameters;
        proceed();
    }

    abstract CommandStatusUtils<FilterKey<String>, MailMessage, String> createFlagCommand(SendMailParameters sendMailParameters);

    /**
     * Queues what the send consists of; by default the send command alone.
     */
    protected void proceed() {
        addSendCommand();
    }

    protected abstract void addSendCommand();

    @Override
    public void addCommand(CommandResult<?, ?> command) {
        if (mSendCommand == null) {
            // the first command queued is the send
            mSendCommand = command;
        }
        super.addCommand(command);
    }

    @Override
    public <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command == mSendCommand && result instanceof CommandStatus.OK) {
            super.addCommand(createFlagCommand(mParameters));
        }
        return result;
    }
}

/*
 * Subclasses decide in proceed which of the two draft-based send commands to queue. Both commands
 * get the same context, mailbox context and parameters.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A send that files the message in Drafts: as a draft (saved, not sent) or as the final send of a
 * draft reply. Its result is the result of the command it queued.
 */
public abstract class SendMessageBaseCommand extends BaseMailboxCommand {

    protected final SendMailParameters mParameters;

    public SendMessageBaseCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext);
        mParameters = parameters;
        // proceed runs inside this constructor, before a subclass's field initializers and
        // constructor body, so an override may use only mParameters and what this class has set.
        proceed();
    }

    protected abstract void proceed();

    protected void addDraftCommand() {
        addCommand(new DraftEditSendCommand(mContext, getMailboxContext(), mParameters));
    }

    protected void addFinalizeCommand() {
        addCommand(new DraftReplySendCommand(mContext, getMailboxContext(), mParameters));
    }

    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Each finished sub-command overwrites the result, so when both commands are queued, the
        // one that runs last decides it.
        setResult(result);
        return result;
    }
}

/*
 * Loads the content of an already known MailMessage. After the inherited provider lookup and
 * login, onStoreConnected queues ImapLoadMessageContentCommand for it. That command's result is
 * copied into the group's result, which MessageLoadGroup in turn takes as its own.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.imap.ImapLoadMessageContentCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

class MessageContentLoadGroup extends ImapCommandGroup {

    private final MailMessage message;

    public MessageContentLoadGroup(Context context, MailboxContext mailboxContext, MailMessage message) {
        super(context, mailboxContext);
        this.message = message;
    }


    @Override
    protected void onStoreConnected(IMAPStore store) {
        super.onStoreConnected(store);
        addCommand(new ImapLoadMessageContentCommand(getContext(), store, new ImapLoadMessageContentCommand.MessageParams(message)));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // Only the content command sets the result here; login results are left to
        // ImapCommandGroup.
        if (cmd instanceof ImapLoadMessageContentCommand) {
            //noinspection unchecked
            setResult(result);
        }
        return result;
    }
}

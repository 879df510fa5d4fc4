/*
 * Loads a message by id. LoadMessageDbCmd reads it from the database using the id and the profile
 * login, and when exactly one row comes back a nested MessageContentLoadGroup is queued to fetch
 * its content over IMAP; that group's result becomes this group's result. This group extends
 * Command directly, so it does no login itself; the nested group handles that.
 */
package unnamed;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.LoadMessageDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

class MessageLoadGroup extends Command<Object, Object> {

    private final Context context;
    private final MailboxContext mailboxContext;

    public MessageLoadGroup(Context context, MailboxContext mailboxContext, String msgId) {
        this.context = context;
        this.mailboxContext = mailboxContext;
        LoadMessageDbCmd cmd = new LoadMessageDbCmd(context, new FilterKey<>(msgId, mailboxContext.getProfile().getLogin()));
        addCommand(cmd);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof LoadMessageDbCmd) {
            AsyncDbHandler.CommonResponse<MailMessage, String> response = (AsyncDbHandler.CommonResponse<MailMessage, String>) result;
            if (response == null) {
                setResult(new CommandStatus.ERROR<MailMessage>());
            } else if (response.isFailed()) {
                setResult(new CommandStatus.ERROR<>(response.getError()));
            } else {
                // Zero rows and more than one row both give an ERROR with no detail, for example
                // when two rows match the same key.
                if (response.getList() == null || response.getList().size() != 1) {
                    setResult(new CommandStatus.ERROR<MailMessage>());
                } else {
                    MailMessage message = response.getList().get(0);
                    // Queued from the result handler, so the IMAP work starts only after the
                    // database row is known.
                    addCommand(new MessageContentLoadGroup(context, mailboxContext, message));
                }
            }
        } else if (cmd instanceof MessageContentLoadGroup) {
            //noinspection unchecked
            setResult(result);
        }
        return result;
    }
}

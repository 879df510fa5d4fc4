/*
 * Runs a provider-based login command inside a mailbox command and passes its result on as this
 * command's own result.
 */
package unnamed;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.content.MailboxContext;

class ImapLoginCommandHolder extends BaseMailboxCommand {

    protected ImapLoginCommandHolder(final Context context, final MailboxContext mailboxContext, final AccountTokenProvider credentials) {
        super(context, mailboxContext);
        addCommand(new ImapProviderLoginCommand(mContext, mailboxContext.getProfile().getLogin(), credentials));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T t = super.onExecuteCommand(command);
        // Only the login command's result is propagated; other commands' values are returned
        // without touching the result.
        if (command instanceof ImapProviderLoginCommand) {
            setResult(command.getResult());
        }
        return t;
    }
}

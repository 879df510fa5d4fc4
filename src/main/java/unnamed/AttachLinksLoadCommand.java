/*
 * Loads the attachment links for one message from the server and stores them locally, as a
 * two-stage sync chain. Commands passed to the constructor are queued in the order given. When the
 * link-load command succeeds, a database update for the message is appended, carrying a copy of
 * the returned links. When that update succeeds, its status becomes the chain's result.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.UpdateAttachLinksCommand;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

public class AttachLinksLoadCommand extends SyncCommandChain {

    private final MailMessageContent message;

    public AttachLinksLoadCommand(Context context, MailboxContext mailboxContext, MailMessageContent message, CommandResult<?, ?>... commands) {
        super(context, mailboxContext, AttachLinkLoadCommand.class);
        for (CommandResult<?, ?> command : commands) {
            addCommand(command);
        }
        this.message = message;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof AttachLinkLoadCommand && StatusUtils.statusOK(result)) {
            CommandStatus.OK<AttachLinkLoadCommand.LoadResult> ok = (CommandStatus.OK<AttachLinkLoadCommand.LoadResult>) result;
            // Appended at the end rather than the front, so any commands still queued run before
            // the update; the links are copied into a new ArrayList before being passed on.
            addCommand(new UpdateAttachLinksCommand(getContext(), new UpdateAttachLinksCommand.AttachLinksParams(
                    message, new ArrayList<>(ok.getData().getLinks())
            )));
        } else if (command instanceof UpdateAttachLinksCommand && CommandStatusUtils.statusOK(result)) {
            setResult(result);
        }
        return result;
    }

}

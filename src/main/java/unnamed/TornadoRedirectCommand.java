/*
 * Wraps one TornadoSendCommand.RedirectRequest, built from the editable send params, as the only
 * subcommand of a mailbox command group bound to the given mailbox context.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.TornadoSendCommand;
import ru.pelraro.mailbox.cmd.server.TornadoSendEditableParams;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Redirects a message to new recipients through the newer mail API.
 */
public class TornadoRedirectCommand extends BaseMailboxCommand {

    public TornadoRedirectCommand(Context context, MailboxContext mailboxContext, TornadoSendEditableParams params) {
        super(context, mailboxContext);
        addCommand(new TornadoSendCommand.RedirectRequest(context, params));
    }
}

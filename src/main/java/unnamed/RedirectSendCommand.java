/*
 * Redirect variant of the flagging send flow. Its proceed step queues only a RedirectMessageCmd
 * built from the send parameters. Its createFlagCommand builds a forward-flag setter keyed by the
 * redirected message id and the profile login.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.RedirectParams;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class RedirectSendCommand extends FlaggingSendCommand {
    public RedirectSendCommand(Context context, MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
        super(context, mailboxContext, sendMailParameters);
    }

    @Override
    CommandStatusUtils<FilterKey<String>, MailMessage, String> createFlagCommand(SendMailParameters sendMailParameters) {
        // The parameters must be RedirectParams; any other SendMailParameters type makes this cast
        // throw.
        FilterKey<String> params = createRedirectParams((RedirectParams) sendMailParameters);
        return new ForwardSendMessageCmd.SetForwardFlag(mContext, params);
    }

    @NonNull
    private FilterKey<String> createRedirectParams(RedirectParams params) {
        return new FilterKey<>(params.getRedirectMsg(), getMailboxContext().getProfile().getLogin());
    }

    @Override
    protected void proceed() {
        // Goes straight to the send step.
        addSendCommand();
    }

    @Override
    protected void addSendCommand() {
        addCommand(new RedirectMessageCmd(mContext, mParameters));
    }
}

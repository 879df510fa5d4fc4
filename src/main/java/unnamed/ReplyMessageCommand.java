/*
 * Fetches a message by id and, once it loads, composes a reply and queues the transport's send
 * command. onExecuteCommand watches for a successful GetMailMessageCmd. It then sets the reply
 * type, the NEW_MAIL reason, the original message id, an HTML body made of the prefix plus a
 * generated quote, the reply-to recipient, the sender's login and a subject.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

import tormail.mail.ru.R;

public class ReplyMessageCommand extends MailboxCommandGroup {

    private final String messageId;
    private final String prefix;

    public ReplyMessageCommand(Context context, MailboxContext mailboxContext, String messageId, String prefix) {
        super(context, mailboxContext);
        this.messageId = messageId;
        this.prefix = prefix;
        addCommand(new GetMailMessageCmd(context, mailboxContext,
                new GetMailMessageCmd.GetMailMessageParams(messageId, getLogin()), RequestInitiator.MANUAL));
    }

    @Nullable
    @CheckForNull
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Any other command, or a failed fetch, passes through unchanged, and the group ends
        // without sending.
        if (command instanceof GetMailMessageCmd && ((GetMailMessageCmd) command).statusOK()) {
            GetMailMessageCmd messageCmd = ((GetMailMessageCmd) command);
            final CommandStatus.OK<MailMessageContent> res =
                    (CommandStatus.OK<MailMessageContent>) command.getResult();
            MailMessageContent content = res.getData();
            // Null content means no reply is sent.
            if (content != null) {
                MailboxContext mailboxContext = messageCmd.getMailboxContext();
                String myLogin = mailboxContext.getProfile().getLogin();
                SendMessagePersistParamsImpl params = SendMessagePersistParamsImpl.createInstance();
                params.setSendMessageType(SendMessageType.REPLY);
                params.setSendMessageReason(SendMessageReason.NEW_MAIL);
                params.setSendingModeMessageId(messageId);
                // The reply body text follows the caller's prefix text; the plain text is converted
                // to HTML for the body.
                String replyBodyText = prefix + ReplyMailFragment.buildReplyBodyText(mContext, content, myLogin);
                String replyBodyHtml = Html.toHtml(new SpannableString(replyBodyText));
                params.setMessageBodyHtml(replyBodyHtml);
                params.setTo(content.getReplyTo());
                params.setLogin(myLogin);
                // An empty subject is replaced by the localized placeholder before bumpVersion is
                // applied.
                String baseSubject = new TextCounter(content.getSubject())
                        .orIfEmpty(mContext.getString(R.string.mailbox_mailmessage_empty_subject))
                        .bumpVersion().getText();
                params.setSubject(baseSubject);
                // The send command is appended to this group, so it runs after the fetch; the
                // final argument is passed as null.
                CommandResult cmd = mailboxContext.getTransport().createSendCommand(getContext(), mailboxContext, params, null);
                addCommand(cmd);
            }
        }
        return result;
    }
}

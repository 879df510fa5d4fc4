/*
 * Builds the outgoing MIME message from the send parameters and the login parameters. It returns
 * the message in an OK status, or an ERROR status when building fails. The sender falls back to
 * the login, and an SMTP transport created from the login parameters is passed to the builder.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Calendar;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.imap.MimeMessageBuilder;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

class MessageBuildCommand extends Command<SendMailParameters, CommandStatus<? extends MimeMessage>> {
    private final Context context;
    private final ImapLoginParams loginParams;

    public MessageBuildCommand(ImapLoginParams loginParams, SendMailParameters params, Context context) {
        super(params);
        this.loginParams = loginParams;
        this.context = context;
    }

    @Override
    protected CommandStatus<? extends MimeMessage> onExecute() {
        return buildMimeMessage();
    }

    protected CommandStatus<? extends MimeMessage> buildMimeMessage() {
        CommandStatus<? extends MimeMessage> result;
        try {
            // The sent date is the moment this command runs. TO, CC and BCC come straight from the
            // parameters, and only added attachments are included.
            MimeMessageBuilder mimeMessageBuilder = new MimeMessageBuilder()
                    .setSubject(getParams().getSubject())
                    .setSentDate(Calendar.getInstance().getTime())
                    .setFrom(getParams().getFrom() != null ? getParams().getFrom() : loginParams.getLogin())
                    .addRecipient(MimeMessageBuilder.RecipientType.TO, getParams().getTo())
                    .addRecipient(MimeMessageBuilder.RecipientType.CC, getParams().getCc())
                    .addRecipient(MimeMessageBuilder.RecipientType.BCC, getParams().getBcc())
                    .addAttachments(getParams().getAttachmentsEditor().getAddedAttachments());

            // When both bodies are empty, an empty plain body is set; otherwise both bodies are
            // set, even if one of them is empty.
            if (TextUtils.isEmpty(getParams().getMessageBodyHtml()) && TextUtils.isEmpty(getParams().getMessageBodyPlain())) {
                mimeMessageBuilder.setEmptyPlain();
            } else {
                mimeMessageBuilder.setHtml(getParams().getMessageBodyHtml()).setPlain(getParams().getMessageBodyPlain());
            }

            MimeMessage message = mimeMessageBuilder.build(MailTransportType.SMTP.create(loginParams), context);
            // The built message is wrapped in MessageSize before it is placed in the OK status.
            result = new CommandStatus.OK<>(new MessageSize(message));
        } catch (MessagingException | IOException e) {
            e.printStackTrace();
            result = new CommandStatus.ERROR();
        }

        return result;
    }
}

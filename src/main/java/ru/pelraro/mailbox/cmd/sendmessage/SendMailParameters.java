/*
 * Read-only view of one send-mail request: recipients, subject, bodies, message ids, sender,
 * account, attachments and an upload progress listener. Changes go through edit, which returns a
 * SendMailEditableParameters bound to the given MailboxContext. The shown implementation builds a
 * new object there rather than altering this one.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.AttachmentsUploader;
import unnamed.MailboxContextParams;
import unnamed.ProgressObserver;

public abstract class SendMailParameters extends MailboxContextParams {

    public SendMailParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    public abstract SendMailEditableParameters edit(MailboxContext mailboxContext);

    /**
     * In the implementation the result is derived: the bundle id when it is set, otherwise the
     * unique id.
     */
    public abstract String getMessageId();

    public abstract String getBundleMessageId();

    public abstract String getSendingModeMessageId();

    public abstract String getSubject();

    public abstract String getCc();

    public abstract String getBcc();

    public abstract String getTo();

    public abstract String getFuncFiledValue();

    public abstract String getUniqueMessageId();

    public abstract ProgressObserver<AttachmentsUploader.UploadProgress> getProgressListener();

    public abstract AttachmentsEditor getAttachmentsEditor();

    public abstract boolean hasInlineAttaches();

    public abstract String getHtml();

    public abstract String getMessageBodyHtml();

    public abstract String getMessageBodyPlain();

    public abstract String getFrom();

    public abstract String getLogin();
}

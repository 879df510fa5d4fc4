/*
 * Write side of the send-mail parameters. It adds a setter for each field a sending command
 * carries, so an instance returned by SendMailParameters.edit can be changed before use. There is
 * one setter for the HTML body and one for the plain-text body, and setAccount fills the value
 * that getLogin reads back.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.AttachmentsUploader;
import unnamed.ProgressObserver;

public abstract class SendMailEditableParameters extends SendMailParameters {

    public SendMailEditableParameters(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    /**
     * In SendMailParametersImpl the HTML body should be set first, because the plain body becomes
     * the posted body only when no HTML body is present.
     */
    public abstract void setMessageBodyHtml(String body);

    public abstract void setMessageBodyPlain(String body);

    public abstract void setBundleMessageId(String id);

    public abstract void setSendingModeMessageId(String id);

    public abstract void setSubject(String subject);

    public abstract void setCc(String cc);

    public abstract void setBcc(String bcc);

    public abstract void setTo(String to);

    public abstract void setFuncFiledValue(String funcFiledValue);

    public abstract void setUniqueMessageId(String id);

    public abstract void setProgressListener(ProgressObserver<AttachmentsUploader.UploadProgress> progressListener);

    public abstract void setFrom(String from);

    public abstract void setAccount(String login);

    public abstract void setAttachmentsEditor(AttachmentsEditor attachmentsEditor);

    public abstract void setHasInlineAttaches(boolean hasInlineAttaches);
}

/*
 * Setters through which a transport fills the message fields into TornadoSendParams before the
 * send command is built. The attachments editor matters most for order, because TornadoSendCommand
 * reads its added attachments once, when it is constructed.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.fragments.adapter.AttachmentsEditor;

import unnamed.AttachmentsUploader;
import unnamed.ProgressObserver;

/**
 * {@link TornadoSendParams} that a transport fills in before sending.
 */
public interface TornadoSendEditableParams extends TornadoSendParams {

    void setTo(String to);

    void setCc(String cc);

    void setBcc(String bcc);

    void setFrom(String from);

    void setSubject(String subject);

    void setBodyHtml(String bodyHtml);

    void setBodyText(String bodyText);

    void setPriority(Priority priority);

    /**
     * Must be set before the TornadoSendCommand is created, since the command takes the editor's
     * added attachments only in its constructor.
     */
    void setAttachmentsEditor(AttachmentsEditor attachmentsEditor);

    void setHasInlineAttaches(boolean hasInlineAttaches);

    void setReply(String messageId);

    void setForward(String messageId);

    void setDraft(String messageId);

    void setRedirect(String messageId);

    /**
     * Receives upload progress of type AttachmentsUploader.UploadProgress.
     */
    void setProgressListener(ProgressObserver<AttachmentsUploader.UploadProgress> progressListener);
}

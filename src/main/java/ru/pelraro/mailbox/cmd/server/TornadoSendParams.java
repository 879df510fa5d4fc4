/*
 * Read-only view of an outgoing message: recipients, sender, subject, HTML and text bodies,
 * priority and attachment state. It also carries the ids of the message being replied to,
 * forwarded, redirected or kept as a draft, and the listener for upload progress.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.AttachmentsUploader;
import unnamed.ProgressObserver;

/**
 * A message to send (or to save as a draft, or to redirect) through the newer mail API.
 */
public interface TornadoSendParams {

    /**
     * Each priority carries a fixed number, and the send form posts that number in place of the
     * constant's name.
     */
    enum Priority {
        HIGH(1),
        NORMAL(3),
        LOW(5);

        private final int mValue;

        Priority(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    MailboxContext getMailboxContext();

    String getLogin();

    String getTo();

    String getCc();

    String getBcc();

    String getFrom();

    String getSubject();

    String getBodyHtml();

    String getBodyText();

    Priority getPriority();

    AttachmentsEditor getAttachmentsEditor();

    boolean hasInlineAttaches();

    String getReply();

    String getForward();

    String getDraft();

    String getRedirect();

    ProgressObserver<AttachmentsUploader.UploadProgress> getProgressListener();
}

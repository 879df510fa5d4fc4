/*
 * Mutable form behind TornadoSendParams: setters fill plain fields, and the @Param annotations map
 * each field to a POST name. Two fields are posted through getters named in their annotations.
 * Priority goes out as its number, and the attachment list as a comma-joined id string built when
 * it is read, from the attachments editor plus the ids added through addFileIds. The editor, the
 * inline-attachment flag and the progress listener carry no annotation, so they never become
 * params; the listener is also transient.
 */
package ru.pelraro.mailbox.cmd.server;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.AttachmentsUploader;
import unnamed.ProgressObserver;

/**
 * The form of a message sent through the newer API: every field is a POST param; "attaches"
 * lists the server file ids of the uploaded attachments.
 */
public class TornadoSendParamsImpl extends ServerCommandEmailParams implements TornadoSendEditableParams {

    @Param(method = HttpMethod.POST, name = "to")
    private String mTo;

    @Param(method = HttpMethod.POST, name = "cc")
    private String mCc;

    @Param(method = HttpMethod.POST, name = "bcc")
    private String mBcc;

    @Param(method = HttpMethod.POST, name = "from")
    private String mFrom;

    @Param(method = HttpMethod.POST, name = "subject")
    private String mSubject;

    @Param(method = HttpMethod.POST, name = "body_html")
    private String mBodyHtml;

    @Param(method = HttpMethod.POST, name = "body_text")
    private String mBodyText;

    /**
     * Defaults to NORMAL, so a form whose priority is never set still posts "3"; after
     * setPriority(null), getPriorityValue returns null.
     */
    @Param(method = HttpMethod.POST, name = "priority", useGetter = true, getterName = "getPriorityValue")
    private Priority mPriority = Priority.NORMAL;

    @Param(method = HttpMethod.POST, name = "reply")
    private String mReply;

    @Param(method = HttpMethod.POST, name = "forward")
    private String mForward;

    @Param(method = HttpMethod.POST, name = "draft")
    private String mDraft;

    /**
     * The redirect target is posted under the name "id", not "redirect".
     */
    @Param(method = HttpMethod.POST, name = "id")
    private String mRedirect;

    /**
     * Final and only ever appended to, so an id added twice is sent twice.
     */
    @Param(method = HttpMethod.POST, name = "attaches", useGetter = true, getterName = "getAttachesValue")
    private final List<String> mFileIds = new ArrayList<>();

    private AttachmentsEditor mAttachmentsEditor;

    private boolean mHasInlineAttaches;

    /**
     * Transient, so it is left out whenever the form goes through Java serialization.
     */
    private transient ProgressObserver<AttachmentsUploader.UploadProgress> mProgressListener;

    public TornadoSendParamsImpl(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    @Override
    public String getTo() {
        return mTo;
    }

    @Override
    public void setTo(String to) {
        mTo = to;
    }

    @Override
    public String getCc() {
        return mCc;
    }

    @Override
    public void setCc(String cc) {
        mCc = cc;
    }

    @Override
    public String getBcc() {
        return mBcc;
    }

    @Override
    public void setBcc(String bcc) {
        mBcc = bcc;
    }

    @Override
    public String getFrom() {
        return mFrom;
    }

    @Override
    public void setFrom(String from) {
        mFrom = from;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    @Override
    public void setSubject(String subject) {
        mSubject = subject;
    }

    @Override
    public String getBodyHtml() {
        return mBodyHtml;
    }

    @Override
    public void setBodyHtml(String bodyHtml) {
        mBodyHtml = bodyHtml;
    }

    @Override
    public String getBodyText() {
        return mBodyText;
    }

    @Override
    public void setBodyText(String bodyText) {
        mBodyText = bodyText;
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    @Override
    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    /**
     * Turns the enum into its number as text: HIGH gives "1" and LOW gives "5". Returns null when
     * no priority is set.
     */
    String getPriorityValue() {
        return mPriority != null ? String.valueOf(mPriority.getValue()) : null;
    }

    @Override
    public AttachmentsEditor getAttachmentsEditor() {
        return mAttachmentsEditor;
    }

    @Override
    public void setAttachmentsEditor(AttachmentsEditor attachmentsEditor) {
        mAttachmentsEditor = attachmentsEditor;
    }

    @Override
    public boolean hasInlineAttaches() {
        return mHasInlineAttaches;
    }

    @Override
    public void setHasInlineAttaches(boolean hasInlineAttaches) {
        mHasInlineAttaches = hasInlineAttaches;
    }

    @Override
    public String getReply() {
        return mReply;
    }

    @Override
    public void setReply(String messageId) {
        mReply = messageId;
    }

    @Override
    public String getForward() {
        return mForward;
    }

    @Override
    public void setForward(String messageId) {
        mForward = messageId;
    }

    @Override
    public String getDraft() {
        return mDraft;
    }

    @Override
    public void setDraft(String messageId) {
        mDraft = messageId;
    }

    @Override
    public String getRedirect() {
        return mRedirect;
    }

    @Override
    public void setRedirect(String messageId) {
        mRedirect = messageId;
    }

    @Override
    public ProgressObserver<AttachmentsUploader.UploadProgress> getProgressListener() {
        return mProgressListener;
    }

    @Override
    public void setProgressListener(ProgressObserver<AttachmentsUploader.UploadProgress> progressListener) {
        mProgressListener = progressListener;
    }

    /**
     * The server file ids of attachments sent with the message: those already on the server
     * (kept from a draft or a forwarded message) and those uploaded for it.
     */
    public void addFileIds(List<String> fileIds) {
        // Appends and never replaces; fileIds must not be null, since ArrayList.addAll throws on a
        // null list.
        mFileIds.addAll(fileIds);
    }

    /**
     * Builds the value fresh on each call: the editor's server file ids first, then the ids from
     * addFileIds, joined by commas with no spaces and no de-duplication. With editor ids [a] and
     * added ids [b, c] the result is "a,b,c". With no editor and no added ids it is null rather
     * than an empty string.
     */
    String getAttachesValue() {
        List<String> ids = new ArrayList<>();
        if (mAttachmentsEditor != null) {
            ids.addAll(mAttachmentsEditor.getServerFileIds());
        }
        ids.addAll(mFileIds);
        return ids.isEmpty() ? null : TextUtils.join(",", ids);
    }
}

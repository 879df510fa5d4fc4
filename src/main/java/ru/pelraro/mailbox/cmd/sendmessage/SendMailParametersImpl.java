/*
 * Holds the fields of one send-mail request, and its @Param annotations mark which fields go into
 * the HTTP request as GET or POST fields and under which names. Callers fill it through the
 * setters, and the two body setters derive the posted body and the HTML flag from each other, so
 * their order matters. edit and copy both go through the copy constructor, which gives a new
 * instance for another MailboxContext carrying over most fields. equals and hashCode use the same
 * twelve fields and leave out the account, the progress listener, the inline-attachment flag and
 * the raw HTML and plain bodies.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.text.TextUtils;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.AttachmentsUploader;
import unnamed.ProgressObserver;

public class SendMailParametersImpl extends SendMailEditableParameters {

    /**
     * Fixed value "1" sent as the GET field ajaxmode; getSendingMode returns this same constant.
     */
    @Param(method = HttpMethod.GET, name = "ajaxmode")
    private static final String URI_PARAMETER = "1";

    @Param(method = HttpMethod.GET, name = "ajax_call")
    private static final String URI_PARAMETER_AJAX_CALL = "1";

    /**
     * The field itself is an empty constant. The annotation names getSendingMode as the supplier
     * of the value posted as "send", and that method returns "1".
     */
    @Param(method = HttpMethod.POST, name = "send", required = true, postValueSupplier = "getSendingMode")
    private static final String mSendingMode = "";

    /**
     * Posted as "message" through getMessageId, so the unique id is sent when no bundle id is set.
     */
    @Param(method = HttpMethod.POST, name = "message", required = true, postValueSupplier = "getMessageId")
    private String mBundleMessageId;

    /**
     * The body that is actually posted. Only the two body setters write it, and the HTML body
     * takes precedence over the plain one.
     */
    @Param(method = HttpMethod.POST, name = "Body")
    private String mMessageBody;

    @Param(method = HttpMethod.POST, name = "Subject")
    private String mSubject;

    @Param(method = HttpMethod.POST, name = "CC")
    private String mCc;

    @Param(method = HttpMethod.POST, name = "BCC")
    private String mBcc;

    @Param(method = HttpMethod.POST, name = "To")
    private String mTo;

    @Param(method = HttpMethod.POST, name = "func_name")
    private String mFuncFiledValue;

    /**
     * Holds "1" once a non-empty HTML body has been set and null after an empty one; it is posted
     * as HTMLMessage.
     */
    @Param(method = HttpMethod.POST, name = "HTMLMessage")
    private String mHtml;

    private String mUniqueMessageId;
    private String mSendingModeMessageId;
    private ProgressObserver<AttachmentsUploader.UploadProgress> mProgressListener;
    private AttachmentsEditor mAttachmentsEditor;
    private boolean mHasInlineAttaches;
    private String mMessageBodyHtml;
    private String mMessageBodyPlain;
    private String mFrom;
    private String mAccount;

    /**
     * Every new instance starts with the function name "send".
     */
    public SendMailParametersImpl(MailboxContext mailboxContext) {
        super(mailboxContext);
        setFuncFiledValue("send");
    }

    /**
     * Fields are copied through the setters, so derived values are rebuilt. setMessageBodyHtml
     * runs before setMessageBodyPlain, which makes the HTML body win as the posted body, and
     * setAttachmentsEditor wraps the source editor in a new one. The progress listener is not
     * carried over, so the result has none until setProgressListener is called.
     */
    protected SendMailParametersImpl(MailboxContext mailboxContext, SendMailParametersImpl copy) {
        super(mailboxContext);
        setFuncFiledValue(copy.getFuncFiledValue());
        setBundleMessageId(copy.getBundleMessageId());
        setSendingModeMessageId(copy.getSendingModeMessageId());
        setUniqueMessageId(copy.getUniqueMessageId());
        setMessageBodyHtml(copy.getMessageBodyHtml());
        setMessageBodyPlain(copy.getMessageBodyPlain());
        setSubject(copy.getSubject());
        setCc(copy.getCc());
        setBcc(copy.getBcc());
        setTo(copy.getTo());
        setFrom(copy.getFrom());
        setAccount(copy.getLogin());
        setAttachmentsEditor(copy.getAttachmentsEditor());
        setHasInlineAttaches(copy.hasInlineAttaches());

    }

    /**
     * Gives the same result as edit, but typed as the concrete class.
     */
    public SendMailParametersImpl copy(MailboxContext mailboxContext) {
        return new SendMailParametersImpl(mailboxContext, this);
    }

    @Override
    public SendMailEditableParameters edit(MailboxContext mailboxContext) {
        return new SendMailParametersImpl(mailboxContext, this);
    }

    public String getSendingModeMessageId() {
        return mSendingModeMessageId;
    }

    @Override
    public ProgressObserver<AttachmentsUploader.UploadProgress> getProgressListener() {
        return mProgressListener;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getCc() {
        return mCc;
    }

    @Override
    public String getBcc() {
        return mBcc;
    }

    @Override
    public String getTo() {
        return mTo;
    }

    @Override
    public String getHtml() {
        return mHtml;
    }

    @Override
    public AttachmentsEditor getAttachmentsEditor() {
        return mAttachmentsEditor;
    }

    /**
     * Example: with bundle id null and unique id "u1" the result is "u1"; with bundle id "b7" the
     * result is "b7", whatever the unique id is.
     */
    public String getMessageId() {
        return mBundleMessageId != null ? mBundleMessageId : mUniqueMessageId;
    }

    public String getBundleMessageId() {
        return mBundleMessageId;
    }

    public String getMessageBodyHtml() {
        return mMessageBodyHtml;
    }

    public String getMessageBodyPlain() {
        return mMessageBodyPlain;
    }

    public boolean hasInlineAttaches() {
        return mHasInlineAttaches;
    }

    @Override
    public String getFrom() {
        return mFrom;
    }

    public String getFuncFiledValue() {
        return mFuncFiledValue;
    }

    public String getUniqueMessageId() {
        return mUniqueMessageId;
    }

    @Override
    public String getLogin() {
        return mAccount;
    }

    /**
     * Supplies the posted "send" value by returning the ajaxmode constant "1".
     */
    public String getSendingMode() {
        return URI_PARAMETER;
    }

    /**
     * An empty or null HTML body clears the flag but leaves mMessageBody as it was, so a later
     * setMessageBodyPlain call fills it. Example: HTML "<p>hi</p>" sets mHtml to "1" and the
     * posted body to that markup.
     */
    public void setMessageBodyHtml(String body) {
        mMessageBodyHtml = body;
        if (TextUtils.isEmpty(mMessageBodyHtml)) {
            mHtml = null;
        } else {
            mHtml = URI_PARAMETER;
            mMessageBody = body;
        }
    }

    public void setMessageBodyPlain(String body) {
        mMessageBodyPlain = body;
        // Checks the stored HTML body, not the argument. After HTML "<p>hi</p>", plain "hi" is
        // kept in mMessageBodyPlain but the posted body stays "<p>hi</p>".
        if (TextUtils.isEmpty(mMessageBodyHtml)) {
            mMessageBody = body;
        }
    }

    public void setBundleMessageId(String id) {
        mBundleMessageId = id;
    }

    public void setSendingModeMessageId(String id) {
        mSendingModeMessageId = id;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    @Override
    public void setBcc(String bcc) {
        mBcc = bcc;
    }

    @Override
    public void setTo(String to) {
        mTo = to;
    }

    @Override
    public void setFuncFiledValue(String funcFiledValue) {
        mFuncFiledValue = funcFiledValue;
    }

    public void setUniqueMessageId(String id) {
        mUniqueMessageId = id;
    }

    public void setProgressListener(ProgressObserver<AttachmentsUploader.UploadProgress> progressListener) {
        mProgressListener = progressListener;
    }

    @Override
    public void setFrom(String from) {
        mFrom = from;
    }

    @Override
    public void setAccount(String login) {
        mAccount = login;
    }

    @Override
    public void setAttachmentsEditor(AttachmentsEditor attachmentsEditor) {
        // Stores a new editor built from the argument and sets that new editor's change listener
        // to null, so the stored editor has no change listener.
        mAttachmentsEditor = new AttachmentsEditor(attachmentsEditor);
        mAttachmentsEditor.setChangeListener(null);
    }

    @Override
    public void setHasInlineAttaches(boolean hasInlineAttaches) {
        mHasInlineAttaches = hasInlineAttaches;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because classes are compared with getClass, an instance of a subclass never equals a
        // plain SendMailParametersImpl, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;

        SendMailParametersImpl that = (SendMailParametersImpl) o;

        // The account, progress listener, inline-attachment flag and raw HTML and plain bodies are
        // not compared, so two requests that differ only in these are equal. The body is compared
        // through mMessageBody and mHtml.
        if (mHtml != null ? !mHtml.equals(that.mHtml) : that.mHtml != null) return false;
        if (mAttachmentsEditor != null ? !mAttachmentsEditor.equals(that.mAttachmentsEditor) : that.mAttachmentsEditor != null)
            return false;
        if (mBcc != null ? !mBcc.equals(that.mBcc) : that.mBcc != null) return false;
        if (mBundleMessageId != null ? !mBundleMessageId.equals(that.mBundleMessageId) : that.mBundleMessageId != null)
            return false;
        if (mCc != null ? !mCc.equals(that.mCc) : that.mCc != null) return false;
        if (mFuncFiledValue != null ? !mFuncFiledValue.equals(that.mFuncFiledValue) : that.mFuncFiledValue != null)
            return false;
        if (mMessageBody != null ? !mMessageBody.equals(that.mMessageBody) : that.mMessageBody != null)
            return false;
        if (mSendingModeMessageId != null ? !mSendingModeMessageId.equals(that.mSendingModeMessageId) : that.mSendingModeMessageId != null)
            return false;
        if (mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null) return false;
        if (mTo != null ? !mTo.equals(that.mTo) : that.mTo != null) return false;
        if (mFrom != null ? !mFrom.equals(that.mFrom) : that.mFrom != null) return false;
        if (mUniqueMessageId != null ? !mUniqueMessageId.equals(that.mUniqueMessageId) : that.mUniqueMessageId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines exactly the fields that equals compares with a multiplier of 31, using 0 for
        // null, so equal objects get equal hashes.
        int result = mBundleMessageId != null ? mBundleMessageId.hashCode() : 0;
        result = 31 * result + (mSendingModeMessageId != null ? mSendingModeMessageId.hashCode() : 0);
        result = 31 * result + (mMessageBody != null ? mMessageBody.hashCode() : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        result = 31 * result + (mCc != null ? mCc.hashCode() : 0);
        result = 31 * result + (mBcc != null ? mBcc.hashCode() : 0);
        result = 31 * result + (mTo != null ? mTo.hashCode() : 0);
        result = 31 * result + (mFrom != null ? mFrom.hashCode() : 0);
        result = 31 * result + (mHtml != null ? mHtml.hashCode() : 0);
        result = 31 * result + (mAttachmentsEditor != null ? mAttachmentsEditor.hashCode() : 0);
        result = 31 * result + (mUniqueMessageId != null ? mUniqueMessageId.hashCode() : 0);
        result = 31 * result + (mFuncFiledValue != null ? mFuncFiledValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Lists every field except the account.
        return "SendMailParameters{" +
                "mBundleMessageId='" + mBundleMessageId + '\'' +
                ", mMessageBody='" + mMessageBody + '\'' +
                ", mSubject='" + mSubject + '\'' +
                ", mCc='" + mCc + '\'' +
                ", mBcc='" + mBcc + '\'' +
                ", mTo='" + mTo + '\'' +
                ", mFuncFiledValue='" + mFuncFiledValue + '\'' +
                ", mHtml='" + mHtml + '\'' +
                ", mUniqueMessageId='" + mUniqueMessageId + '\'' +
                ", mSendingModeMessageId='" + mSendingModeMessageId + '\'' +
                ", mProgressListener=" + mProgressListener +
                ", mAttachmentsEditor=" + mAttachmentsEditor +
                ", mHasInlineAttaches=" + mHasInlineAttaches +
                ", mMessageBodyHtml='" + mMessageBodyHtml + '\'' +
                ", mMessageBodyPlain='" + mMessageBodyPlain + '\'' +
                ", mFrom='" + mFrom + '\'' +
                '}';
    }
}

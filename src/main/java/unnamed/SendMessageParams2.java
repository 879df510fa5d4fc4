/*
 * Copies every field out of a SendMessagePersistParamsImpl once, in the private constructor
 * reached through from. The object can then outlive the database row and travel through Java
 * serialization. The values never change afterwards, so a later edit of the stored params is not
 * reflected. The send reason is kept as well, though the interface does not expose it.
 */
package unnamed;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * A serializable snapshot of persisted send parameters, carried in the service's intents and read
 * by the notifications.
 */
public class SendMessageParams2 implements SendMessageParams, Serializable {

    /**
     * Fixed id: Java serialization reads a stream only when this matches, so it has to change when
     * the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private final Long mSendParamsId;
    private final String mUniqMessageId;
    private final String mLogin;
    private final String mTo;
    private final String mCc;
    private final String mBcc;
    private final String mSubject;
    /**
     * Every field's type has to be serializable for this class to be written; Long and String are,
     * and SendMessageType and SendMessageReason need to be as well.
     */
    private final SendMessageType mSendMessageType;
    private final SendMessageReason mSendMessageReason;

    private SendMessageParams2(SendMessagePersistParamsImpl params) {
        mSendParamsId = params.getId();
        // The generated param id becomes the unique message id that SendMessageTracker.matches
        // compares.
        mUniqMessageId = params.getGeneratedParamId();
        mLogin = params.getLogin();
        mTo = params.getTo();
        mCc = params.getCc();
        mBcc = params.getBcc();
        mSubject = params.getSubject();
        mSendMessageType = params.getSendMessageType();
        mSendMessageReason = params.getSendMessageReason();
    }

    public static SendMessageParams2 from(SendMessagePersistParamsImpl params) {
        return new SendMessageParams2(params);
    }

    @Override
    public Long getSendParamsId() {
        return mSendParamsId;
    }

    @Override
    public String getUniqMessageId() {
        return mUniqMessageId;
    }

    @Override
    public String getLogin() {
        return mLogin;
    }

    @Override
    public String getTo() {
        return mTo;
    }

    @Override
    public String getCc() {
        return mCc;
    }

    @Override
    public String getBcc() {
        return mBcc;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    @Override
    public SendMessageType getSendMessageType() {
        return mSendMessageType;
    }

    /**
     * Not part of SendMessageParams; only callers holding this class can read the reason.
     */
    public SendMessageReason getSendMessageReason() {
        return mSendMessageReason;
    }
}

/*
 * Holds one params snapshot and one notification type. Every method locks the instance, so no
 * reader sees a field half-changed, though setting params and type takes two separate calls.
 */
package unnamed;

import android.text.TextUtils;

import ru.pelraro.mailapp.service.sendmessage.NotificationType;

/**
 * Remembers which message and notification type hold the shared outbox notification slot.
 */
public class SendMessageTracker {

    private SendMessageParams2 mParams;
    private NotificationType mNotificationType;

    public synchronized void setParams(SendMessageParams2 params) {
        mParams = params;
    }

    public synchronized NotificationType getNotificationType() {
        return mNotificationType;
    }

    public synchronized void setNotificationType(NotificationType notificationType) {
        mNotificationType = notificationType;
    }

    /**
     * True only when a snapshot is held and both its unique message id and its login equal the
     * arguments; TextUtils.equals treats two nulls as equal.
     */
    public synchronized boolean matches(String messageId, String login) {
        return mParams != null
                && TextUtils.equals(mParams.getUniqMessageId(), messageId)
                && TextUtils.equals(mParams.getLogin(), login);
    }

    /**
     * Clears both fields under one lock, so matches returns false afterwards.
     */
    public synchronized void reset() {
        mParams = null;
        mNotificationType = null;
    }
}

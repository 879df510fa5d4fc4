/*
 * The send loop passes each message's persisted params, or its id and login, here. Notification
 * types pick which notifications change, and isParamSending is checked before a message is sent.
 */
package unnamed;

import ru.pelraro.mailapp.service.sendmessage.NotificationType;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * What the sending side asks of the service that runs it: notifications and cancel state.
 */
public interface SendMessageCallbacks {

    void updateNotification(SendMessagePersistParamsImpl params, NotificationType type, NotificationParams updateParams);

    /**
     * Cancels the notifications of the given types for a message.
     */
    void showNotification(String messageId, String login, boolean forceShow, NotificationType... types);

    boolean isParamSending(Long id);

    boolean hasActiveSends();
}

/*
 * Read-only view of one outgoing message: account login, address fields, subject and send type,
 * plus two ids that tie notifications to the stored send parameters.
 */
package unnamed;

import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;

/**
 * What the outbox notifications show and act on for one queued message.
 */
public interface SendMessageParams {

    String getLogin();

    String getTo();

    String getCc();

    String getBcc();

    String getSubject();

    SendMessageType getSendMessageType();

    /**
     * The row id of the persisted send parameters.
     */
    Long getSendParamsId();

    /**
     * Stays the same for one message across its sending attempts.
     */
    String getUniqMessageId();
}

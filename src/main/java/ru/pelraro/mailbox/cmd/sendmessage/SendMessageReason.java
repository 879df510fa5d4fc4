package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * Reason why sending mail was called.
 */
public enum SendMessageReason {
    /**
     * DRAFT and NEW_MAIL name why the send was started.
     */
    DRAFT,
    NEW_MAIL
}

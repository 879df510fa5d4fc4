package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * Represents queue state of mail
 */
public enum SendMessageState {
    /**
     * Mail in queue, not being sent yet.
     */
    PENDING,

    /**
     * Mail is being sent.
     */
    SENDING,

    /**
     * Processing error happened.
     */
    ERROR,

    /**
     * Sending in edit mode.
     */
    EDIT
}

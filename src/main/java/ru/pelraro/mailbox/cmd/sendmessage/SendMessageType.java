/*
 * Kinds of outgoing message: new mail, reply, redirect, forward or draft.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

public enum SendMessageType {
    NEW_MAIL,
    REPLY,
    REDIRECT,
    FORWARD,
    DRAFT
}

/*
 * Marks a mail item that belongs to a thread and exposes that thread's id.
 */
package ru.pelraro.mailbox.content;

public interface MailThreadItem<T extends Comparable<T>> extends MailItem<T> {

    public String getMailThreadId();
}

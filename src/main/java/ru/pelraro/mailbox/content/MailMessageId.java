/*
 * Declares a single-method contract whose implementors return a String through getMailMessageId.
 */
package ru.pelraro.mailbox.content;

public interface MailMessageId {
	String getMailMessageId();
}

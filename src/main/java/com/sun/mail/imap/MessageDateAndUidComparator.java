package com.sun.mail.imap;

import java.io.Serializable;
import java.util.Comparator;

import javax.mail.Message;
import javax.mail.MessagingException;

public class MessageDateAndUidComparator implements Comparator<Message>, Serializable {

	private static final long serialVersionUID = 3741758458203718242L;

	@Override
    public int compare(Message o1, Message o2) {

		try {
			int result = o2.getReceivedDate().compareTo(o1.getReceivedDate());
			// Both messages must be IMAPMessage here, or the cast throws ClassCastException.
			return (result == 0) ? (int) (((IMAPMessage) o2).getUID() - ((IMAPMessage) o1).getUID()) : result;
			// Sorts from newest to oldest date messages.
			// If, and only if, the dates Messages are the same the messages are
			// then sorted by UID.
		} catch (MessagingException e) {
			// Comparator cannot throw a checked exception, so it is wrapped.
			throw new RuntimeException(e);
		}
	}
}

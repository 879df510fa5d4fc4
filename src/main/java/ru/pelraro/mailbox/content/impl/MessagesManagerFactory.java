/*
 * Resolves the message entity manager by delegating to the data manager's getMessagesLoader; the
 * factory itself keeps no state.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailMessage;

public class MessagesManagerFactory implements EntityManagerFactory<MailMessage, Long> {
	@Override
	public EntityManager<MailMessage, Long> create(CommonDataManager manager) {
		return manager.getMessagesLoader();
	}
}

/*
 * Hands callers the thread-messages loader held by the given CommonDataManager, keyed by thread
 * id; it builds nothing itself, so which instance is returned is up to the manager.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailMessage;

public class ThreadMessagesManagerFactory implements EntityManagerFactory<MailMessage, String> {

    @Override
    public EntityManager<MailMessage, String> create(CommonDataManager commonDataManager) {
        return commonDataManager.getThreadMessagesLoader();
    }
}

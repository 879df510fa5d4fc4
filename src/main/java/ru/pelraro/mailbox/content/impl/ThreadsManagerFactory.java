/*
 * Hands callers the thread-list loader held by the given CommonDataManager, keyed by folder id; it
 * builds nothing itself, so which instance is returned is up to the manager.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class ThreadsManagerFactory implements EntityManagerFactory<MailThreadRepresentation, Long> {

    @Override
    public EntityManager<MailThreadRepresentation, Long> create(CommonDataManager commonDataManager) {
        return commonDataManager.getThreadsLoader();
    }
}

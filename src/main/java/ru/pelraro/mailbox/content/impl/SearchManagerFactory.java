/*
 * Supplies the search entity manager by delegating to the data manager's getSearchLoader.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchManagerFactory implements EntityManagerFactory<MailMessage, MailboxSearch> {

    @Override
    public EntityManager<MailMessage, MailboxSearch> create(CommonDataManager commonDataManager) {
        return commonDataManager.getSearchLoader();
    }
}

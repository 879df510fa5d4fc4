/*
 * Serializable recipe that builds an EntityManager from a CommonDataManager when needed.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

public interface EntityManagerFactory<T, ID> extends Serializable {
    EntityManager<T, ID> create(CommonDataManager dataManager);
}

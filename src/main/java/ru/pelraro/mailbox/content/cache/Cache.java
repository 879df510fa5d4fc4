/*
 * Contract for a cache of items by id, with notification locking from NotificationLockable.
 */
package ru.pelraro.mailbox.content.cache;

public interface Cache<T, ID> extends NotificationLockable {

    void clear();

    T get(ID id);

    void put(ID id, T item);

    void update(T item);

    void remove(ID id);

    int size();


}

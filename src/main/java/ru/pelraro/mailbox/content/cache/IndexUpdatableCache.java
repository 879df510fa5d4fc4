/*
 * A cache that can refresh its indexes from a shared holder.
 */
package ru.pelraro.mailbox.content.cache;

public interface IndexUpdatableCache<ID, T> {

    void updateIndexes(IndexHolder<ID, T> commonHolder);

}

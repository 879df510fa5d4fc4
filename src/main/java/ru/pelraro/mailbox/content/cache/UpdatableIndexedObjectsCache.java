/*
 * Extends the updatable object cache with setting a type's index holder, which may be null.
 */
package ru.pelraro.mailbox.content.cache;

import android.support.annotation.Nullable;

public interface UpdatableIndexedObjectsCache extends UpdatableObjectsCache {

    <ID, T> void updateIndex(Class<T> type, @Nullable IndexHolder<ID, T> indexHolder);
}

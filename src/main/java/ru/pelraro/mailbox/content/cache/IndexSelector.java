/*
 * Picks out the value lists that an index holds for this selector's condition.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.List;

interface IndexSelector<K> {

    <T> Collection<? extends List<T>> select(Index<K, T> index);

}

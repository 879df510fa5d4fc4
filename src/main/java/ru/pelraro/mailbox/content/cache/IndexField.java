/*
 * A field that can be indexed and creates a fresh selector for queries.
 */
package ru.pelraro.mailbox.content.cache;

public interface IndexField<T, S extends IndexSelector<T>> {
    S createIndexSelector();
}

/*
 * Declares a single copy method returning a T.
 */
package ru.pelraro.mailbox.content.cache;

public interface Copyable<T> {

    T copy();
}

/*
 * Adds refresh and cache-loading steps to the ActionBuilder chain.
 */
package ru.pelraro.mailbox.content;

public interface AdsLoader<T extends AdsLoader<?>> extends ActionBuilder<T> {

    T refresh();

    T loadFromCache();
}

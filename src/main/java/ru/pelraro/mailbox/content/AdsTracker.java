/*
 * Adds chainable steps for ad events, sync requests and error reports to ActionBuilder.
 */
package ru.pelraro.mailbox.content;

public interface AdsTracker<T extends AdsTracker<?>> extends ActionBuilder<T> {

    T open();

    T close();

    T showOnScroll();

    T requestSync();

    T externalProviderError();

    T injectError(int letters);
}

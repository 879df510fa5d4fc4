/*
 * Interface for loading lists of entities keyed by an ID. getFromCache returns a loader whose load
 * yields the cached list, while getMore and refresh return loaders whose load yields Void. limit
 * and requestInitiator return the loader's own type, so they chain before load.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;

public interface EntityManager<T, ID> {

    EntityLoader<List<T>, ?> getFromCache(ID id) throws AccessibilityException;

    EntityLoader<Void, ?> getMore(ID id, int numberOfElements);

    EntityLoader<Void, ?> refresh(ID id);

    public static interface EntityLoader<R, T extends EntityLoader<R, ?>> extends ActionBuilder<T> {

        int countOf() throws AccessibilityException;

        RequestInitiator getRequestInitiator();

        T limit(int numberOfElements);

        R load() throws AccessibilityException;

        T requestInitiator(RequestInitiator requestInitiator);
    }
}

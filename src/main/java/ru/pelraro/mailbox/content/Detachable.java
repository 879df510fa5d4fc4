package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Entity that gets attached to and detached from a host.
 *
 * @param <T> type of the host
 */
public interface Detachable<T> extends Serializable {

    /**
     * @param host host instance the entity gets attached to
     */
    void onAttach(T host);

    /**
     * Called when host gets detached. Release held fields in the callback to avoid memory leaks.
     */
    void onDetach();
}

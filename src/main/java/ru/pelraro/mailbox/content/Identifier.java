/*
 * Lets code read and set the key of a stored entity, whatever the key type.
 */
package ru.pelraro.mailbox.content;

/**
 * An entity that carries its own key.
 */
public interface Identifier<ID> {

    ID getId();

    void setId(ID id);
}

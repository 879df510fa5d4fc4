/*
 * Getter and setter pair for an identifier of type T.
 */
package ru.pelraro.mailbox.content;

public interface RawId<T> {

    public void setGeneratedId(T objectId);

    public T getGeneratedId();
}

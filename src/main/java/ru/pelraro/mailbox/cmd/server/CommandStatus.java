/*
 * Status of a finished command: the subclass says what happened and the optional data carries its
 * payload. Callers tell the cases apart with instanceof. Because the error kinds extend ERROR and
 * NOT_MODIFIED extends OK, a check against a parent type also matches its children.
 */
package ru.pelraro.mailbox.cmd.server;

import unnamed.AuthErrorInfo;

/**
 * Outcome of a command: the subclass tells what happened, the data (if any) carries the payload.
 */
public abstract class CommandStatus<V> {

    /**
     * Null when a status is built with the no-argument constructor.
     */
    private final V mData;

    public CommandStatus() {
        this(null);
    }

    public CommandStatus(V data) {
        mData = data;
    }

    public V getData() {
        return mData;
    }

    @Override
    public String toString() {
        // Example: new OK<>() prints as "OK{data=null}".
        return getClass().getSimpleName() + "{data=" + mData + "}";
    }

    public static class OK<V> extends CommandStatus<V> {
        public OK() {
        }

        public OK(V data) {
            super(data);
        }
    }

    public static class ERROR<V> extends CommandStatus<V> {
        public ERROR() {
        }

        public ERROR(V data) {
            super(data);
        }

        /**
         * Same value as getData, named for reading error payloads.
         */
        public V getErrorData() {
            return getData();
        }
    }

    /**
     * The HTTP status code becomes the Integer data.
     */
    public static class ERROR_WITH_STATUS_CODE extends ERROR<Integer> {
        public ERROR_WITH_STATUS_CODE(int statusCode) {
            super(statusCode);
        }
    }

    public static class ERROR_RETRY_LIMIT_EXCEEDED<V> extends ERROR<V> {
        public ERROR_RETRY_LIMIT_EXCEEDED() {
        }

        public ERROR_RETRY_LIMIT_EXCEEDED(V data) {
            super(data);
        }
    }

    public static class ERROR_INVALID_LOGIN<V> extends ERROR<V> {
        public ERROR_INVALID_LOGIN() {
        }

        public ERROR_INVALID_LOGIN(V data) {
            super(data);
        }
    }

    public static class FOLDER_ACCESS_DENIED<V> extends ERROR<V> {
        public FOLDER_ACCESS_DENIED() {
        }

        public FOLDER_ACCESS_DENIED(V data) {
            super(data);
        }
    }

    public static class BAD_REQUEST<V> extends ERROR<V> {
        public BAD_REQUEST() {
        }

        public BAD_REQUEST(V data) {
            super(data);
        }
    }

    /**
     * Not an ERROR, so cancelled commands don't match checks for ERROR.
     */
    public static class CANCELLED<V> extends CommandStatus<V> {
        public CANCELLED() {
        }

        public CANCELLED(V data) {
            super(data);
        }
    }

    /**
     * A cancelled authorization also matches checks for CANCELLED.
     */
    public static class AUTH_CANCELLED<V> extends CANCELLED<V> {
        public AUTH_CANCELLED() {
        }

        public AUTH_CANCELLED(V data) {
            super(data);
        }
    }

    public static class NOT_EXECUTED<V> extends CommandStatus<V> {
        public NOT_EXECUTED() {
        }

        public NOT_EXECUTED(V data) {
            super(data);
        }
    }

    public static class NOT_COMPLETED<V> extends CommandStatus<V> {
        public NOT_COMPLETED() {
        }

        public NOT_COMPLETED(V data) {
            super(data);
        }
    }

    /**
     * Nothing changed since the last request; the request itself went well.
     */
    public static class NOT_MODIFIED<V> extends OK<V> {
        /**
         * Extends OK, so checks for OK also accept it.
         */
        public NOT_MODIFIED() {
        }

        public NOT_MODIFIED(V data) {
            super(data);
        }
    }

    public static class REDIRECT<V> extends CommandStatus<V> {
        public REDIRECT() {
        }

        public REDIRECT(V data) {
            super(data);
        }
    }

    /**
     * The request needs authorization; the data tells how to authorize.
     */
    public static class NO_AUTH<V> extends CommandStatus<V> {
        public NO_AUTH() {
        }

        public NO_AUTH(V data) {
            super(data);
        }
    }

    public static class NO_AUTH_MULTIPLE<V> extends CommandStatus<V> {
        public NO_AUTH_MULTIPLE() {
        }

        public NO_AUTH_MULTIPLE(V data) {
            super(data);
        }
    }

    /**
     * The session is no longer valid; the data is the auth info to open a new one.
     */
    public static class BAD_SESSION<V> extends CommandStatus<V> {
        public BAD_SESSION() {
        }

        public BAD_SESSION(V data) {
            super(data);
        }

        public AuthErrorInfo getAuthInfo() {
            // The data must be an AuthErrorInfo or null; any other data makes this cast throw
            // ClassCastException.
            return (AuthErrorInfo) getData();
        }
    }
}

/*
 * Visitor contract through which an acceptor reports each AccessEvent together with its
 * ErrorState.
 */
package ru.pelraro.mailbox.content;

public interface AccessStateVisitorAcceptor {

    void acceptVisitor(AccessStateVisitorAcceptor.Visitor visitor);

    public interface Visitor {

        void onAccessEventVisited(AccessEvent accessEvent, AccessStateVisitorAcceptor.ErrorState state);
    }

    /**
     * As a member of an interface, this enum is implicitly public and static.
     */
    enum ErrorState {
        OK,
        DM_ACCESS_DENIED,
        PERMISSION_ACCESS_DENIED,
        PIN_ACCESS_DENIED,
        AUTH_ACCESS_DENIED,
        FOLDER_ACCESS_DENIED,
        ACTIVITY_NOT_RESUMED,
        FOLDER_NOT_RESOLVED,
        UNRECOVERABLE_ACCESS_ERROR
    }
}

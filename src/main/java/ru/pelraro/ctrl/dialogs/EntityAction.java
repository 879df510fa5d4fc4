/*
 * Maps each mailbox action to a pair of request codes, one for a single mail and one for a thread,
 * and resolves a request code back to its action or entity.
 */
package ru.pelraro.ctrl.dialogs;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.ui.RequestCode;

public enum EntityAction {
    MOVE(RequestCode.MOVE_MAIL, RequestCode.MOVE_THREAD),
    SPAM(RequestCode.SPAM_MAIL, RequestCode.SPAM_THREAD),
    UNSPAM(RequestCode.UNSPAM_MAIL, RequestCode.UNSPAM_THREAD),
    REMOVE(RequestCode.REMOVE_MAIL, RequestCode.REMOVE_THREAD),
    REMOVE_FROM_TRASH(RequestCode.REMOVE_FROM_TRASH_MAIL, RequestCode.REMOVE_FROM_TRASH_THREAD),
    ARCHIVE(RequestCode.ARCHIVE_MAIL, RequestCode.ARCHIVE_THREAD),
    UNSUBSCRIBE(RequestCode.UNSUBSCRIBE_MAIL, RequestCode.UNSUBSCRIBE_THREAD);

    public enum Entity {
        MAIL,
        THREAD
    }

    /**
     * Index 0 holds the mail code and index 1 the thread code, matching the ordinals of Entity.
     */
    private final RequestCode[] mCodes;

    EntityAction(RequestCode mailCode, RequestCode threadCode) {
        mCodes = new RequestCode[]{mailCode, threadCode};
    }

    /**
     * Linear scan over every action and both of its codes; returns null when the code belongs to
     * no action.
     */
    @Nullable
    public static EntityAction from(RequestCode requestCode) {
        for (EntityAction action : values()) {
            for (RequestCode code : action.mCodes) {
                if (code == requestCode) {
                    return action;
                }
            }
        }
        return null;
    }

    @Nullable
    public static Entity getEntity(RequestCode requestCode) {
        for (EntityAction action : values()) {
            for (int i = 0; i < action.mCodes.length; i++) {
                if (action.mCodes[i] == requestCode) {
                    // The array position becomes the entity, e.g. SPAM_THREAD sits at index 1 and
                    // yields THREAD.
                    return Entity.values()[i];
                }
            }
        }
        return null;
    }

    public RequestCode getCode(Entity entity) {
        // For example, REMOVE with THREAD returns REMOVE_THREAD.
        return mCodes[entity.ordinal()];
    }
}

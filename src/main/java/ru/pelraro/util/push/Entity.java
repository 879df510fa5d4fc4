/*
 * A non-instantiable holder class for the notification data types nested in it.
 */
package ru.pelraro.util.push;

import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Holders of notification data.
 */
public final class Entity {

    private Entity() {
    }

    /**
     * A push with the folder it was delivered to; the folder is null when it is not stored.
     */
    public static class FolderAndPush {
        /**
         * May be null, so callers of getFolder must check it.
         */
        private final MailBoxFolder mFolder;
        private final NewMailPush mPush;

        public FolderAndPush(@Nullable MailBoxFolder folder, NewMailPush push) {
            mFolder = folder;
            mPush = push;
        }

        @Nullable
        public MailBoxFolder getFolder() {
            return mFolder;
        }

        public NewMailPush getPush() {
            return mPush;
        }
    }
}

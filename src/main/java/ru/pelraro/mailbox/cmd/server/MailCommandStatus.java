/*
 * Mail-specific command outcomes. All of them except SWITCH_TO_IMAP extend CommandStatus.ERROR, so
 * an instanceof check against ERROR matches them; SWITCH_TO_IMAP is a plain CommandStatus. Each
 * generic status can be created bare or with a data value handed to the parent constructor.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * Statuses of the mail commands, besides the common ones of CommandStatus.
 */
public class MailCommandStatus {

    public static class EMPTY_RESULT_ERROR<V> extends CommandStatus.ERROR<V> {
        public EMPTY_RESULT_ERROR() {
        }

        public EMPTY_RESULT_ERROR(V data) {
            super(data);
        }
    }

    public static class ERROR_ATTACH_NOT_FOUND<V> extends CommandStatus.ERROR<V> {
        public ERROR_ATTACH_NOT_FOUND() {
        }

        public ERROR_ATTACH_NOT_FOUND(V data) {
            super(data);
        }
    }

    /**
     * The data is the id of the folder that does not exist.
     */
    public static class ERROR_FOLDER_NOT_EXIST extends CommandStatus.ERROR<Long> {
        /**
         * The long id is boxed into the parent's Long data, so the id of the missing folder is
         * read from the status itself.
         */
        public ERROR_FOLDER_NOT_EXIST(long folderId) {
            super(folderId);
        }
    }

    public static class NO_BODY<V> extends CommandStatus.ERROR<V> {
        public NO_BODY() {
        }

        public NO_BODY(V data) {
            super(data);
        }
    }

    public static class NO_HEADER<V> extends CommandStatus.ERROR<V> {
        public NO_HEADER() {
        }

        public NO_HEADER(V data) {
            super(data);
        }
    }

    public static class NO_MSG<V> extends CommandStatus.ERROR<V> {
        public NO_MSG() {
        }

        public NO_MSG(V data) {
            super(data);
        }
    }

    public static class SWITCH_TO_IMAP<V> extends CommandStatus<V> {
        public SWITCH_TO_IMAP() {
        }

        public SWITCH_TO_IMAP(V data) {
            super(data);
        }
    }
}

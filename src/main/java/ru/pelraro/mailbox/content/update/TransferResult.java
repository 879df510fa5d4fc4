/*
 * Outcome of a transfer: Ok on success, or Failed holding the caught exception. isOk and isFailed
 * test the subtype with instanceof.
 */
package ru.pelraro.mailbox.content.update;

public abstract class TransferResult {

    /**
     * A null result makes both checks false.
     */
    public static boolean isOk(TransferResult r) {
        return r instanceof Ok;
    }

    public static boolean isFailed(TransferResult r) {
        return r instanceof Failed;
    }

    public static class Ok extends TransferResult {
    }

    public static class Failed extends TransferResult {

        private final Exception mError;

        public Failed(Exception error) {
            mError = error;
        }

        public Exception getError() {
            return mError;
        }
    }

}

/*
 * A checked exception that names the class whose data failed to copy, keeps the underlying cause,
 * and puts that class into its message.
 */
package ru.pelraro.mailbox.content.update;

public class TransferException extends Exception {
    private static final long serialVersionUID = 4741866181996749140L;
    private final Class mClassFailed;

    public TransferException(Class classFailed, Throwable throwable) {
        super("Failed to transfer " + classFailed, throwable);
        mClassFailed = classFailed;
    }

    public Class getClassFailed() {
        return mClassFailed;
    }
}

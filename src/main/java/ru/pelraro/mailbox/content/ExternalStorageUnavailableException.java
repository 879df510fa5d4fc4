/*
 * IOException subtype for external storage that can't be used. Its constructors only pass message
 * and cause on to IOException, so code that catches IOException also catches it.
 */
package ru.pelraro.mailbox.content;

import java.io.IOException;

public class ExternalStorageUnavailableException extends IOException{

    private static final long serialVersionUID = 5719166747288381828L;

    public ExternalStorageUnavailableException() {
    }

    public ExternalStorageUnavailableException(String detailMessage) {
        super(detailMessage);
    }

    public ExternalStorageUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExternalStorageUnavailableException(Throwable cause) {
        super(cause);
    }
}

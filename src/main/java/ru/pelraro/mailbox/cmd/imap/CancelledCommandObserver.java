package ru.pelraro.mailbox.cmd.imap;

import unnamed.AttachmentsUploader;
import unnamed.CommandResult;
import unnamed.ProgressObserver;

/**
 * A progress observer that stops the observed work once its command reports cancellation. It does
 * this by throwing an unchecked CancelledCommandException from inside the progress callback, which
 * the caller catches and turns into its own cancelled result.
 */
public class CancelledCommandObserver<T extends CommandResult<?,?>> implements ProgressObserver {
    private final T command;

    @Override
    public void updateProgress(Object params) {
        // Params must be an UploadProgress, otherwise the cast throws; the progress value itself
        // plays no part in the check.
        checkCancelled((AttachmentsUploader.UploadProgress) params);
    }

    public CancelledCommandObserver(T command) {
        this.command = command;
    }

    public void checkCancelled(AttachmentsUploader.UploadProgress progress) {
        if (command.isCancelled()) {
            new Throwable().printStackTrace();
            throw new CancelledCommandException("command is cancelled");
        }
    }

    public static class CancelledCommandException extends RuntimeException {
        public CancelledCommandException() {
            super();
        }

        public CancelledCommandException(String message) {
            super(message);
        }

        public CancelledCommandException(String message, Throwable cause) {
            super(message, cause);
        }

        public CancelledCommandException(Throwable cause) {
            super(cause);
        }
    }
}

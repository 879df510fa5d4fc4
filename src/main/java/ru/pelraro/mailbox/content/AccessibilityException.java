package ru.pelraro.mailbox.content;

/**
 * Checked failure raised when an access check cannot pass.
 */
public class AccessibilityException extends Exception {

    private static final long serialVersionUID = -5916379775564513196L;

    /**
     * Constructs a new {@code AccessibilityException} that includes the current stack
     * trace.
     */
    public AccessibilityException() {
    }

    /**
     * Constructs a new {@code AccessibilityException} with the current stack
     * trace and the specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public AccessibilityException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code AccessibilityException} with the current stack
     * trace and the specified cause.
     *
     * @param throwable     the cause of this exception.
     */
    public AccessibilityException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Carries both a message and the cause.
     */
    public AccessibilityException(String message, Throwable throwable) {
        super(message, throwable);
    }
}

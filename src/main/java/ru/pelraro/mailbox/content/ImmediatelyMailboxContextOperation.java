package ru.pelraro.mailbox.content;

/**
 * Type for all operations that are to be executed immediate.
 *
 */
public interface ImmediatelyMailboxContextOperation {
    /**
     * Runs the operation at once rather than queuing it.
     */
    void submit();
}

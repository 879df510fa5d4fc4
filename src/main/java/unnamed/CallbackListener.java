package unnamed;

/**
 * Listener callback for client observe start and complete operation
 */
public interface CallbackListener<T> {
    /**
     * Lifecycle callbacks; success and failure both carry a result of the same type.
     */
    void onStarted();

    void onSucceeded(T result);

    void onFailed(T result);
}

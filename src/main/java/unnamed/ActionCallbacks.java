/*
 * Declares three callbacks, two distinct actions and a cancel, for implementers to handle.
 */
package unnamed;

public interface ActionCallbacks {
    void onFirstAction();

    void onSecondAction();

    void onCancel();
}

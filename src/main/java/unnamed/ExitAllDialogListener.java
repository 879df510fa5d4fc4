/*
 * A callback that opens the dialog offering to sign out of every account.
 */
package unnamed;

/**
 * Offers to sign out of every account when the pin is forgotten.
 */
public interface ExitAllDialogListener {
    void showExitAllDialog();
}

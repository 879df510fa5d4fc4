/*
 * Static factory for the download progress dialog; the title and maximum go into the fragment
 * arguments.
 */
package unnamed;

/**
 * Builds the cancelable progress dialogs of long downloads.
 */
public class ProgressDialogFactory {

    private ProgressDialogFactory() {
    }

    /**
     * @param max the whole amount; 0 or less gives an indeterminate dialog
     */
    public static CancelableProgressDialog createProgressDialog(String title, int max) {
        CancelableProgressDialog dialog = new DownloadProgressDialog();
        dialog.setArguments(ProgressDialogFragment.createArguments(title, max));
        return dialog;
    }

    /**
     * Adds nothing to its parent; it is the concrete type the factory always returns.
     */
    public static class DownloadProgressDialog extends CancelableProgressDialog {
    }
}

/*
 * Base dialog that turns off its Dialog window in onCreate, so subclasses run as plain fragments.
 */
package unnamed;

import android.os.Bundle;

public abstract class BaseDialog extends BaseDialogFragment2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(false);
    }
}

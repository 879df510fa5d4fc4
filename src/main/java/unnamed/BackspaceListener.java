/*
 * One callback that receives the view in which backspace was pressed.
 */
package unnamed;

import android.view.View;

public interface BackspaceListener {
    void onBackspace(View view);
}

/*
 * Routes back key releases to onBackPressed unless a matching key-down was marked first, in which
 * case the flag is cleared and the event is left unconsumed.
 */
package unnamed;

import android.app.Activity;
import android.view.KeyEvent;

public class KeyBackHandler {
    private boolean backKeyDown;

    public boolean handleBackKey(KeyEvent event, Activity activity) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!backKeyDown) {
                activity.onBackPressed();
                return true;
            } else {
                backKeyDown = false;
            }
        }
        return false;
    }

    public void markBackKeyDown(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            backKeyDown = true;
        }
    }
}

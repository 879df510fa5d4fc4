/*
 * Static accessor for the platform's shared LinkMovementMethod, which makes links in a TextView
 * respond to taps.
 */
package unnamed;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * Makes the links of a text (the user agreement) clickable.
 */
public class MovementMethodProvider {

    private MovementMethodProvider() {
    }

    public static MovementMethod getMovementMethod() {
        return LinkMovementMethod.getInstance();
    }
}

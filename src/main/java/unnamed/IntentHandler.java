/*
 * Contract for one step that examines an Intent and returns whether it handled it.
 */
package unnamed;

import android.content.Intent;

public interface IntentHandler {

    boolean handle(Intent intent);
}

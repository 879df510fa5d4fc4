/*
 * Single callback that receives the result Bundle when a sign-in task finishes.
 */
package unnamed;

import android.os.Bundle;

/**
 * Receives the result bundle of a sign-in task.
 */
public interface AuthCallback {

    void onAuthResult(Bundle result);
}

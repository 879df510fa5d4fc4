/*
 * Starts fingerprint authentication for an activity only when the user has turned fingerprint
 * unlock on and the device has a reader with an enrolled finger; otherwise it hides the
 * fingerprint button. When the permission is missing, it requests it, and
 * onRequestPermissionsResult starts again once it is granted. Each attempt owns the cancellation
 * signal held in mCancellationSignal. Its callback keeps its own copy of that signal, so events
 * from an attempt that has been replaced or stopped are ignored. Outcomes go to the listener.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.View;
import android.widget.Toast;

import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

/**
 * Listens for a fingerprint while a pin screen is shown, where the user turned fingerprint unlock
 * on and the device can do it, and reports the outcome to its listener.
 */
public class FingerprintAuthManager {

    private FingerprintListener mListener;
    private View mFingerprintButton;
    /**
     * The signal of the running attempt, or null when nothing is listening; stopListening and the
     * callbacks clear it.
     */
    private CancellationSignal mCancellationSignal;

    public void setListener(FingerprintListener listener) {
        mListener = listener;
    }

    public void setFingerprintButton(View button) {
        mFingerprintButton = button;
    }

    public void startListening(Activity activity) {
        if (!canAuthenticate(activity)) {
            showButton(false);
            return;
        }
        if (!Permission.USE_FINGERPRINT.isGranted(activity)) {
            // Nothing listens yet; onRequestPermissionsResult calls startListening again if the
            // user grants the permission.
            Permission.USE_FINGERPRINT.request(activity, RequestCode.GET_FINGERPRINT_PERMISSION);
            return;
        }
        // Cancels any earlier attempt first, so only one authenticate call runs at a time; that
        // attempt's late error is dropped by the check in onAuthenticationError.
        stopListening();
        showButton(true);
        mCancellationSignal = new CancellationSignal();
        FingerprintManagerCompat.from(activity).authenticate(null, 0, mCancellationSignal, new Callback(), null);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    public void reset(Activity activity) {
        stopListening();
        startListening(activity);
    }

    public void onRequestPermissionsResult(Activity activity, RequestCode requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RequestCode.GET_FINGERPRINT_PERMISSION) {
            // An empty result, as from an interrupted request, counts as a denial and hides the
            // button.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListening(activity);
            } else {
                showButton(false);
            }
        }
    }

    public void showError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private boolean canAuthenticate(Context context) {
        return ProtectionSettingsActivity.isFingerprintEnabled(context) && FingerprintChecker.isAvailable(context);
    }

    private void showButton(boolean visible) {
        // The button is optional; without one, only the listening state changes.
        if (mFingerprintButton != null) {
            mFingerprintButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private class Callback extends FingerprintManagerCompat.AuthenticationCallback {
        /**
         * Captured when the callback is built, which is after startListening has stored the new
         * signal, so it matches the attempt this callback belongs to.
         */
        private final CancellationSignal mSignal = mCancellationSignal;

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            // Clearing the field keeps a later stopListening from cancelling an attempt that has
            // already ended.
            mCancellationSignal = null;
            if (mListener != null) {
                mListener.onFingerprintSuccess();
            }
        }

        @Override
        public void onAuthenticationFailed() {
            if (mListener != null) {
                mListener.onFingerprintFailed();
            }
        }

        /**
         * A scan that timed out starts over; any other error ends fingerprint unlock on this
         * screen.
         */
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // A stale callback: its attempt was cancelled or replaced, so its error must not hide
            // the button or reset the current attempt.
            if (mSignal != mCancellationSignal) {
                return;
            }
            mCancellationSignal = null;
            if (errMsgId == android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {
                if (mListener != null) {
                    mListener.onFingerprintReset();
                }
            } else {
                showButton(false);
            }
        }
    }
}

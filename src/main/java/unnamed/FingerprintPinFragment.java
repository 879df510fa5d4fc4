/*
 * Initial PIN prompt with fingerprint unlock on top of ValidatePinFragment. The fingerprint
 * manager gets this fragment as listener while attached and the fingerprint button after view
 * creation, and listens only from onResume to onPause. A matching fingerprint authenticates
 * through the pin controller and accepts the PIN as a typed one would; a failed scan shows an
 * error and logs an analytics event.
 */
package unnamed;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public class FingerprintPinFragment extends ValidatePinFragment implements FingerprintListener {

    private FingerprintAuthManager fingerprintManager = new FingerprintAuthManager();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the fingerprint manager as a RequestCode; the superclass is not
        // called.
        fingerprintManager.onRequestPermissionsResult(getActivity(), RequestCode.from(requestCode), permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View fingerprintButton = view.findViewById(R.id.fingerprint_button);
        fingerprintManager.setFingerprintButton(fingerprintButton);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        fingerprintManager.setListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fingerprintManager.setListener((FingerprintListener) null);
    }

    @Override
    public void onResume() {
        super.onResume();
        fingerprintManager.startListening(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintManager.stopListening();
    }

    @Override
    public void onFingerprintSuccess() {
        // Authentication is recorded on the controller before onPinAccepted moves the flow on.
        getPinController().onAuthenticated();
        onPinAccepted();
    }

    @Analytics
    @Override
    public void onFingerprintFailed() {
        fingerprintManager.showError(getActivity(), getResources().getString(R.string.pin_fingerptint_auth_fail));

        // With the fragment not added, a DetachedContext is picked and the check below skips
        // logging.
        ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> eventParam = new LinkedHashMap<String, String>();
        eventParam.put("Result", String.valueOf("Failed"));
        if (!(context instanceof DetachedContext))
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("PinEnter_Action", eventParam);

    }

    @Override
    public void onFingerprintReset() {
        fingerprintManager.reset(getActivity());
    }

}

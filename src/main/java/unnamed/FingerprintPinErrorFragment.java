/*
 * Error-state PIN screen that adds fingerprint unlock to PinErrorFragment. A
 * FingerprintAuthManager gets this fragment as listener while attached, gets the fingerprint
 * button once the view exists, and listens only between onResume and onPause. A successful scan
 * authenticates through the pin controller and accepts the PIN, while a failed one shows an error
 * message and logs an analytics event.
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

public class FingerprintPinErrorFragment extends PinErrorFragment implements FingerprintListener {

    private FingerprintAuthManager fingerprintManager = new FingerprintAuthManager();

    public static BasePinFragment newInstance(int enterCount) {
        BasePinFragment fragment = new FingerprintPinErrorFragment();
        Bundle args = new Bundle();
        // Same key that PinErrorFragment reads in onCreate for its failed attempt count.
        args.putInt("extra_enter_count", enterCount);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The raw request code is converted to RequestCode and passed on without calling the
        // superclass.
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
        // Clears the reference set in onAttach so the manager no longer holds this fragment.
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
        getPinController().onAuthenticated();
        onPinAccepted();
    }

    @Analytics
    @Override
    public void onFingerprintFailed() {
        fingerprintManager.showError(getActivity(), getResources().getString(R.string.pin_fingerptint_auth_fail));

        // When the fragment is not added, a DetachedContext is chosen and the instanceof check
        // below skips logging, so only a failure seen by an attached fragment is logged.
        ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> eventParam = new LinkedHashMap<>();
        eventParam.put("Result", String.valueOf("Failed"));
        if (!(context instanceof DetachedContext))
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("PinEnter_Action", eventParam);
    }

    @Override
    public void onFingerprintReset() {
        fingerprintManager.reset(getActivity());
    }

}

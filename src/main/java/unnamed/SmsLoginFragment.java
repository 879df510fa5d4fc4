/*
 * Phone-number login that signs in with a code sent by SMS, with a voice call and a support link
 * as fallbacks. The screen starts on the phone input; the editor's validity enables the request
 * button, requestCode sends an SMS authentication with only the phone, and the code-sent message
 * stores the code length, wait and normalized phone before switching to the code input with a
 * countdown. Typing a code of the expected length submits it automatically with the normalized
 * phone. When the countdown ends the call option appears, and its own 60-step countdown ends by
 * showing support.
 */
package unnamed;

import android.accounts.Account;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.Message;
import ru.pelraro.fragments.view.CounterTextView;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.registration.validator.PhoneNumberValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.widget.PhoneEditor;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.D, logTag = "SmsLoginActivity")
public class SmsLoginFragment extends LoginBaseFragment {

    private View requestCodeLayout;
    private View codeInputLayout;
    private View requestCodeButton;
    private View requestCallView;
    private View supportView;
    private View rootView;

    private PhoneEditor phoneEditor;

    private CounterTextView counterLabel;

    private PhoneValidationListener phoneValidationListener;

    /**
     * Filled from the code-sent data: expected code length, countdown length, and the
     * server-normalized phone that submitCode sends.
     */
    private int smsCodeLength;
    private int smsCodeWait;
    private String smsPhone;

    /**
     * Stops repeated text-change callbacks from submitting the same full-length code twice; any
     * change that is not an auto-submit resets it.
     */
    private boolean codeAutoSubmitted;

    /**
     * Set by requestCall so the next code-sent result does not switch to the code input, since the
     * call countdown is already on screen.
     */
    private boolean requestCallPending;

    @Override
    @Analytics
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is restored in onCreateView, once the views exist.

        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(activity instanceof DetachedContext)) {
            // Logs the screen-view event with no parameters, and only when attached.
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("LoginMycom_View", params);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // Nothing is restored unless the code input was visible when state was saved.
        if (savedInstanceState != null && savedInstanceState.getBoolean("code_input", false)) {
            // showCodeInput runs after smsCodeWait is restored, so the counter starts with the
            // saved wait.
            smsCodeLength = savedInstanceState.getInt("sms_code_length", 0);
            smsCodeWait = savedInstanceState.getInt("sms_code_wait", 0);
            smsPhone = savedInstanceState.getString("sms_code_phone");
            showCodeInput();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sms_authorization, container, false);

        bindPasswordWatcher(rootView);

        phoneEditor = (PhoneEditor) rootView.findViewById(R.id.phone);
        VectorDrawableCompat icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_login_phone, null);
        phoneEditor.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // Kept as a field because updateRequestButton reads its valid flag.
        phoneValidationListener = new PhoneValidationListener();
        phoneEditor.setLengthListener(phoneValidationListener);

        setErrorView((TextView) rootView.findViewById(R.id.error_login));

        requestCodeLayout = rootView.findViewById(R.id.request_code_layout);
        codeInputLayout = rootView.findViewById(R.id.password_layout);

        requestCallView = rootView.findViewById(R.id.request_call);
        supportView = rootView.findViewById(R.id.support);
        counterLabel = (CounterTextView) rootView.findViewById(R.id.info_counter_label);

        setupButtons(rootView);

        if (getServiceResources().showLogo()) {
            setupLogo(rootView, getServiceResources().getLogoResourceId());
        }

        setupBackground(rootView);

        // Runs before restoreState; with a stored phone number it requests a code right away, but
        // not on recreation.
        if (savedInstanceState == null) {
            fillLoginFromAccount();
        }

        restoreState(savedInstanceState);

        return rootView;
    }

    @Override
    protected void setInitialFocus() {
        focusView((View) phoneEditor);
    }

    private void setupButtons(View rootView) {
        rootView.findViewById(R.id.request_call_button).setOnClickListener(new RequestCallClickListener());

        rootView.findViewById(R.id.support_button).setOnClickListener(new SupportClickListener());

        requestCodeButton = rootView.findViewById(R.id.request_code);
        // The request-code button may be absent from the layout, in which case no listener is
        // attached.
        if (requestCodeButton != null) {
            requestCodeButton.setOnClickListener(new RequestCodeClickListener());
        }
    }

    private void bindPasswordWatcher(View rootView) {

        EditText codeEdit = (EditText) rootView.findViewById(R.id.password);
        super.setPasswordView(codeEdit);
        getPasswordView().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example with a 6-character code: the sixth character submits once and sets the
                // flag; a seventh resets it, and deleting back to six submits again.
                if (s.toString().length() == smsCodeLength && !codeAutoSubmitted) {
                    codeAutoSubmitted = true;
                    validateAndSubmitCode();
                } else {
                    codeAutoSubmitted = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void updateRequestButton() {
        requestCodeButton.setEnabled(phoneValidationListener.valid);
    }

    private void onRequestCodeClicked() {
        PhoneNumberValidator validator = new PhoneNumberValidator(getActivity());
        // Validation runs again on click regardless of the button state; on error the cursor moves
        // to the end of the number and the message is toasted.
        UserDataValidator.Result result = validator.getValidationResult(getPhone());

        if (result.isError()) {
            phoneEditor.requestFocus();
            phoneEditor.setSelection(("" + phoneEditor.getText()).length());
            Toast.makeText(getActivity(), result.getErrorMessage(getActivity()), Toast.LENGTH_SHORT).show();
        } else {
            requestCode();
        }
    }

    private void onRequestCallClicked() {
        PhoneNumberValidator validator = new PhoneNumberValidator(getActivity());
        UserDataValidator.Result result = validator.getValidationResult(getPhone());

        if (result.isError()) {
            phoneEditor.requestFocus();
            phoneEditor.setSelection(("" + phoneEditor.getText()).length());
            Toast.makeText(getActivity(), result.getErrorMessage(getActivity()), Toast.LENGTH_SHORT).show();
        } else {
            requestCall();
        }
    }

    @Analytics
    private void requestCode() {
        getErrorView().setVisibility(View.GONE);

        Bundle params = new Bundle();
        params.putString("sms_phone", getPhone());

        // Login and password are null here; the phone is the only parameter of this request.
        authenticate(null, null, Authenticator.Type.SMS, params);

        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("RequestCode"));
        if (!(activity instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("LoginMycom_Action", eventParams);
        }
    }

    public String getPhone() {
        return phoneEditor.getPhoneNumber();
    }

    private void requestCall() {
        getErrorView().setVisibility(View.GONE);

        Bundle params = new Bundle();
        params.putString("sms_phone", getPhone());
        // Same request as requestCode plus the request_call flag.
        params.putBoolean("request_call", true);

        // Set before authenticate, so even an immediate code-sent reply finds it set and keeps the
        // code input hidden.
        requestCallPending = true;

        authenticate(null, null, Authenticator.Type.SMS, params);

        requestCallView.setVisibility(View.GONE);
        counterLabel.setVisibility(View.VISIBLE);
        counterLabel.setCounterFormat(getString(R.string.request_call_timeout));
        // The call countdown starts at a fixed 60 and, when finished, gives way to the support
        // link.
        counterLabel.startCountdown(60);
        counterLabel.setFinishListener(new CounterTextView.OnFinishListener() {
            @Override
            public void onFinish() {
                counterLabel.setVisibility(View.GONE);
                supportView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Analytics
    private void submitCode() {
        Bundle params = new Bundle();
        // Uses the normalized phone from the code-sent data, not whatever the phone field now
        // holds.
        params.putString("sms_phone", smsPhone);

        authenticate(null, getEnteredCode(), Authenticator.Type.SMS, params);

        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Action", String.valueOf("SubmitCode"));
        if (!(activity instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("LoginMycom_Action", eventParams);
        }
    }

    private void validateAndSubmitCode() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.sms_auth_error_no_network, Toast.LENGTH_LONG).show();
        } else if (smsCodeLength >= 0 && getEnteredCode().length() != smsCodeLength) {
            getPasswordView().setText("");
            getPasswordView().requestFocus();
            Toast.makeText(getActivity(), R.string.invalid_code, Toast.LENGTH_LONG).show();
        } else {
            submitCode();
        }
    }

    private String getEnteredCode() {
        // Lower-cased and trimmed, so surrounding spaces don't count toward the length check.
        return ("" + getPasswordView().getText()).toLowerCase().trim();
    }

    @Override
    protected void fillLoginFromAccount() {
        // Only a non-empty login is looked up; the phone stored on that login's account of this
        // app's type fills the field and triggers a code request at once.
        if (!TextUtils.isEmpty(getLogin())) {
            AccountManagerWrapper am = Authenticator.getAccountManagerWrapper(getActivity());

            String phone = am.getUserData(new Account(getLogin(), "tormail.pelraro.ru"),
                    "phone_number");

            if (!TextUtils.isEmpty(phone)) {
                phoneEditor.setText(phone);
                requestCode();
            }
        }
    }

    @Override
    public void onMessageHandle(Message msg) {
        // The parent handles the message first; SmsMessageHandler then routes code-sent and
        // code-error messages to handleCodeSent and handleError.
        super.onMessageHandle(msg);
        msg.dispatch(new SmsMessageHandler());
    }

    public void handleCodeSent(Bundle data) {
        hideProgress();

        smsCodeLength = data.getInt("sms_code_size");
        smsCodeWait = data.getInt("sms_code_wait");
        smsPhone = data.getString("normalized_phone");

        // After a call request the values are stored but the code input stays hidden; the flag
        // clears so a later code request shows it.
        if (requestCallPending) {
            requestCallPending = false;
        } else {
            showCodeInput();
        }
    }

    public void handleError(Bundle bundle) {
        int reasonCode = bundle.getInt("errorCode");
        int msgId = bundle.getInt("errorMessage");

        // Reason code 28 follows the code-sent path, reading size, wait and phone from this same
        // bundle; any other code hides progress and returns focus to the phone field. Either way
        // the bundle's message resource id is toasted.
        if (reasonCode == 28) {
            handleCodeSent(bundle);
        } else {
            hideProgress();
            phoneEditor.requestFocus();
            phoneEditor.setSelection(("" + phoneEditor.getText()).length());
        }
        Toast.makeText(getActivity(), msgId, Toast.LENGTH_LONG).show();
    }

    private void showCodeInput() {
        getPasswordView().requestFocus();
        counterLabel.setVisibility(View.VISIBLE);
        counterLabel.setCounterFormat(getString(R.string.sms_code_timeout));
        // Counts down from smsCodeWait; on finishing, the call option replaces the counter.
        counterLabel.startCountdown(smsCodeWait);
        counterLabel.setFinishListener(new CounterTextView.OnFinishListener() {
            @Override
            public void onFinish() {
                requestCallView.setVisibility(View.VISIBLE);
                counterLabel.setVisibility(View.GONE);
            }
        });
        codeInputLayout.setVisibility(View.VISIBLE);

        requestCodeLayout.setVisibility(View.GONE);
        // The phone field is disabled once the code input shows, and no method here enables it
        // again.
        phoneEditor.setEnabled(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // True only when the code layout exists and is visible; restoreState reads the other three
        // values back only when it is true.
        outState.putBoolean("code_input", codeInputLayout != null && codeInputLayout.getVisibility() == View.VISIBLE);
        outState.putInt("sms_code_length", smsCodeLength);
        outState.putInt("sms_code_wait", smsCodeWait);
        outState.putString("sms_code_phone", smsPhone);
    }

    @Analytics
    @Override
    public void startRegistration(Bundle data) {
        // The number typed here is the one the registration gives the new account.
        data.putString("sms_phone", getPhone());
        super.startRegistration(data);
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Register"));
        if (!(activity instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("LoginMycom_Action", params);
        }
    }

    @Analytics
    @Override
    public void onInvalidCode() {
        Toast.makeText(getActivity(), R.string.sms_auth_invalid_code, Toast.LENGTH_SHORT).show();
        // For a non-zero expected length, clearing resets the auto-submit flag, so the next full
        // entry submits again.
        getPasswordView().setText("");

        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        Map<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("Error", String.valueOf("invalid_code"));
        if (!(activity instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("LoginMycom_Error", eventParams);
        }
    }

    @Override
    protected String getAnalyticsTag() {
        return "LoginMycom";
    }

    @Override
    protected String getDomain() {
        return "my.com";
    }

    /**
     * Overrides only the two SMS callbacks and forwards each message's data bundle.
     */
    class SmsMessageHandler extends SmsMessageHandlerBase {
        @Override
        public void onSmsCodeSent(Message msg) {
            handleCodeSent(msg.getData());
        }

        @Override
        public void onSmsCodeError(Message msg) {
            handleError(msg.getData());
        }
    }

    class RequestCallClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onRequestCallClicked();
        }
    }

    class RequestCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onRequestCodeClicked();
        }
    }

    class SupportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.support_url)));
            startActivity(intent);
        }
    }

    /**
     * Holds the latest validity reported by the phone editor and refreshes the request button on
     * each change.
     */
    class PhoneValidationListener implements PhoneTextLengthChanged {
        private boolean valid;

        @Override
        public void onPhoneValidationChanged(boolean valid) {
            this.valid = valid;

            updateRequestButton();
        }
    }
}

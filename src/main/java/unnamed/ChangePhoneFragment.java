/*
 * Screen where the user types a new phone number and asks the server to send a confirmation code
 * to it. RegPhoneEditor reports whether the input is valid, and that enables both the change
 * button and the keyboard action; either one leads to requestCode. requestCode rejects the
 * account's current number, checks the network and dispatches a ChangePhoneAccessEvent. That event
 * starts the change-phone command with the login, the registration token from the arguments and
 * the typed digits, and shows progress until it completes. On success the new token, code length,
 * wait time and phone go to the host activity; on failure the shared error handling runs.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.view.RegPhoneEditor;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;

import tormail.mail.ru.R;

public class ChangePhoneFragment extends AccountPhoneBaseFragment {

    private RegPhoneEditor phoneEditor;

    private View changeButton;

    /**
     * Token passed in under "reg_token_check". It is sent unchanged with the request and again to
     * the host on success.
     */
    private String regToken;

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestCode();
        }
    };

    /**
     * Called whenever validity changes. The editor action listener is attached only while the
     * number is valid, so the keyboard cannot submit an invalid number.
     */
    private PhoneTextLengthChanged phoneLengthListener = new PhoneTextLengthChanged() {
        @Override
        public void onPhoneValidationChanged(boolean isValid) {
            changeButton.setEnabled(isValid);
            phoneEditor.setOnEditorActionListener(isValid ? editorActionListener : null);
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;

            // IME_NULL covers the Enter key, and Done and Next submit too; any other action is
            // left to the default handling.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                requestCode();
                handled = true;
            }

            return handled;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regToken = getArguments().getString("reg_token_check");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view.
        final View view = inflater.inflate(R.layout.change_phone_settings, null);
        loadAvatar(view);
        bindAccountInfo(view);

        changeButton = view.findViewById(R.id.change_phone_button);
        changeButton.setOnClickListener(submitClickListener);

        phoneEditor = (RegPhoneEditor) view.findViewById(R.id.phone);
        VectorDrawableCompat phoneIcon =
                VectorDrawableCompat.create(getResources(), R.drawable.ic_login_phone, null);
        phoneEditor.setCompoundDrawablesWithIntrinsicBounds(
                phoneIcon, null, null, null);
        phoneEditor.setLengthListener(phoneLengthListener);
        // Focus is requested here so that onResume can open the keyboard on this field.
        phoneEditor.requestFocus();

        ImageBackgroundLoader
                .create(getActivity(), (ImageView) view.findViewById(R.id.picture_background), R.color.main_background_color)
                .load();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT requests the keyboard as a hint rather than forcing it.
        inputMethodManager.showSoftInput(phoneEditor, InputMethodManager.SHOW_IMPLICIT);
    }

    @Analytics
    private void requestCode() {
        // The typed digits are compared with the phone stored for the account; an equal number
        // only shows a toast and sends nothing.
        if (getNewPhone().equals(AccountPhoneSettingsActivity.getAccountPhone(getActivity(), getAccountLogin()))) {
            Toast.makeText(getActivity(), R.string.change_phone_phone_same, Toast.LENGTH_SHORT).show();

        } else {
            if (checkNetworkAvailable(R.string.no_internet_request_code)) {
                // The button stays disabled until onChangePhoneResult re-enables it, which blocks
                // a second request while one is pending.
                changeButton.setEnabled(false);
                onAccessEvent(new ChangePhoneAccessEvent(this));
            }
        }
        // The action is logged on every call, including when the number was the same or there was
        // no network, but only while the fragment is added.
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("ConfirmNew_RequestCode"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("PhoneNumber_Action", params);
        }
    }

    private String getNewPhone() {
        return phoneEditor.getDigits();
    }

    /**
     * A result can arrive after the fragment is detached, when the host is null; the isAdded check
     * drops it in that case.
     */
    private void onChangePhoneResult(CommandStatus<?> status) {
        if (isAdded()) {
            changeButton.setEnabled(true);
            if (StatusUtils.statusOK(status)) {
                ChangePhoneCommand.Result result = (ChangePhoneCommand.Result) status.getData();
                String token = result.getToken();
                int codeLength = result.getCodeLength();
                int waitSeconds = result.getWaitSeconds();
                // The phone is read from the editor again here, so it is the text present when the
                // result arrives.
                getPhoneChangeHost().onPhoneChangeConfirmed(regToken, token, codeLength, waitSeconds, getNewPhone());

            } else {
                handleCommandError(status);
            }
        }
    }

    public String getRegToken() {
        return regToken;
    }

    /**
     * Being static, the class holds no hidden reference to the fragment. It reaches the fragment
     * and the data manager through the OrThrow getters, either of which may end access with
     * AccessibilityException.
     */
    static class ChangePhoneAccessEvent extends FragmentAccessEvent<ChangePhoneFragment> {

        private static final long serialVersionUID = 7265114342663981031L;

        protected ChangePhoneAccessEvent(ChangePhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessHolder) throws AccessibilityException {
            CommonDataManager commonDataManager = getDataManagerOrThrow();
            ChangePhoneFragment fragment = getFragmentOrThrow();
            commonDataManager.changePhone(accessHolder, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getNewPhone(), this);
            // Progress is shown after the command is issued; onComplete hides it before the result
            // is handled.
            fragment.showProgress();
        }

        @Override
        public void onComplete(ChangePhoneFragment fragment, CommandResult onAccessCallBack) {
            fragment.hideProgress();
            fragment.onChangePhoneResult((CommandStatus<?>) onAccessCallBack.getResult());
        }
    }

}

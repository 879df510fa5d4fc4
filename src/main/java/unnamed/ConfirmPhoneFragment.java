/*
 * Confirms a new phone number with the code sent to it. It reuses the code entry, call request and
 * support flow of PhoneConfirmFragment and routes the server calls through access events. The view
 * shows the new number masked with a count of 0. submitCode sends the typed code with the current
 * token: success passes the returned token to the host, while failure clears the code, shows the
 * error and reports when attempts are exceeded. requestCall asks for a call to the new number and,
 * on success, replaces the token, code length and wait time before starting the wait.
 */
package unnamed;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ExpandedTornadoResponseProcessor;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.widget.PhoneEditor;
import ru.pelraro.widget.RegView;

import tormail.mail.ru.R;

public class ConfirmPhoneFragment extends PhoneConfirmFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        TextView phoneView = (TextView) view.findViewById(R.id.phone);
        ((RegView) view.findViewById(R.id.phone_layout)).setErrorText(getString(R.string.account_settings_new_phone));

        phoneView.setText(PhoneEditor.maskNumber(getPhone(), 0, '*'));
        return view;
    }

    @Analytics
    @Override
    protected void contactSupport() {
        // The base behavior runs first; the analytics event is logged only while the fragment is
        // added.
        super.contactSupport();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("ConfirmNew_ContactSupport"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("PhoneNumber_Action", params);
        }
    }

    @Analytics
    @Override
    protected void requestCall(String login, String regToken) {
        // The login and regToken arguments are not used. When the event runs, it reads the login,
        // the current token and the phone from the fragment.
        onAccessEvent(new RequestCallAccessEvent(this));
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("ConfirmNew_RequestCall"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("PhoneNumber_Action", params);
        }
    }

    @Override
    protected void submitCode(String regToken, String activationCode, String login) {
        // As in requestCall, the arguments are ignored, and the event reads the token and the
        // typed code from the fragment.
        onAccessEvent(new ConfirmCodeAccessEvent(this));
    }

    private void handleCheckPhoneResult(CommandStatus<?> status) {
        if (isAdded()) {
            if (StatusUtils.statusOK(status)) {
                handleSuccess(status);
            } else {
                // The code field is cleared before the error toast. When attempts are exceeded,
                // the host is told only after the toast.
                getCodeInput().setText(null);
                handleCommandError(status);
                if (status instanceof ExpandedTornadoResponseProcessor.ATTEMPTS_EXCEEDED) {
                    getPhoneChangeHost().onAttemptsExceeded();
                }
            }
        }
    }

    @Override
    protected void handleSuccess(CommandStatus<?> status) {
        // A successful confirmation's data is cast to PhoneRequestPayload, and only its token is
        // passed to the host.
        PhoneRequestResponse.PhoneRequestPayload payload = (PhoneRequestResponse.PhoneRequestPayload) status.getData();
        getPhoneChangeHost().onPhoneRequestSent(payload.getToken());
    }

    @Override
    protected void handleRequestCallResult(CommandStatus<?> status) {
        if (isAdded()) {
            // The new token replaces the old one, so later code submissions and calls use it.
            // startRequestCallWait runs last, after the wait time has been set.
            if (status instanceof CommandStatus.OK) {
                TokensSendCommand.Result payload = (TokensSendCommand.Result) ((CommandStatus.OK) status).getData();
                setRegToken(payload.getToken());
                setCodeLength(payload.getCodeLength());
                final int waitSeconds = payload.getWaitSeconds();
                setWaitSeconds(waitSeconds);
                startRequestCallWait();

            } else {
                handleCommandError(status);
            }
        }
    }

    /**
     * Static event for the call request. Progress is shown after the command starts and is hidden
     * in onComplete before the result is handled.
     */
    static class RequestCallAccessEvent extends FragmentAccessEvent<ConfirmPhoneFragment> {

        private static final long serialVersionUID = 7265124342663981031L;

        protected RequestCallAccessEvent(ConfirmPhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessHolder) throws AccessibilityException {
            ConfirmPhoneFragment fragment = getFragmentOrThrow();
            getDataManagerOrThrow().callForChangePhone(accessHolder, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getPhone(), this);
            fragment.showProgress();
        }

        @Override
        public void onComplete(ConfirmPhoneFragment fragment, CommandResult onAccessCallBack) {
            fragment.hideProgress();
            fragment.handleRequestCallResult((CommandStatus<?>) onAccessCallBack.getResult());
        }
    }

    /**
     * Follows the same pattern for code confirmation, with the result going to
     * handleCheckPhoneResult.
     */
    static class ConfirmCodeAccessEvent extends FragmentAccessEvent<ConfirmPhoneFragment> {

        private static final long serialVersionUID = 7265214342663981031L;

        protected ConfirmCodeAccessEvent(ConfirmPhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessHolder) throws AccessibilityException {
            ConfirmPhoneFragment fragment = getFragmentOrThrow();
            getDataManagerOrThrow().changePhoneConfirm(accessHolder, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getCode(), this);
            fragment.showProgress();
        }

        @Override
        public void onComplete(ConfirmPhoneFragment fragment, CommandResult onAccessCallBack) {
            fragment.hideProgress();
            fragment.handleCheckPhoneResult((CommandStatus<?>) onAccessCallBack.getResult());
        }
    }

}

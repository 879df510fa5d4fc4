/*
 * Adapter between the auth message listener and a set of handler methods, all of which are empty
 * here. Each listener callback either does nothing or forwards the same message to one handler. A
 * subclass overrides only the handlers it needs. Several callbacks share one handler, so that
 * handler can tell them apart only by the message.
 */
package unnamed;

import ru.pelraro.auth.Message;

/**
 * A message listener that ignores every message; subclasses override the events they act on. The
 * bus's message ids map to these events.
 */
public abstract class SmsMessageHandlerBase implements Message.MessageListener {

    public void handleSuccess(Message message) {
    }

    public void handleAuthenticate(Message message) {
    }

    public void handleAuthFailure(Message message) {
    }

    public void handleAuthError(Message message) {
    }

    public void onAccountPickerRequested(Message message) {
    }

    public void onAuthRequested(Message message) {
    }

    public void onDoregistrationRequested(Message message) {
    }

    public void onOAuthLoginRequested(Message message) {
    }

    public void onSecondStepRequested(Message message) {
    }

    public void onServerParametersReceived(Message message) {
    }

    public void onServiceChosen(Message message) {
    }

    public void onServiceResourcesReceived(Message message) {
    }

    public void onSmsCodeError(Message message) {
    }

    public void onSmsCodeSent(Message message) {
    }

    public void onSmsLoginRequested(Message message) {
    }

    public void onWebLoginRequested(Message message) {
    }

    /**
     * Overriding a listener callback instead of its handler bypasses the handler, so a subclass
     * should pick one of the two for each event.
     */
    @Override
    public void onAuthSucceeded(Message message) {
        handleSuccess(message);
    }

    /**
     * Start, cancel and the three send-server-settings progress callbacks reach no handler. A
     * subclass that needs them overrides the callback itself.
     */
    @Override
    public void onAuthStarted(Message message) {
    }

    @Override
    public void onAuthenticate(Message message) {
        handleAuthenticate(message);
    }

    @Override
    public void onAuthCancelled(Message message) {
    }

    @Override
    public void onAuthError(Message message) {
        handleAuthError(message);
    }

    @Override
    public void onAuthFailed(Message message) {
        handleAuthFailure(message);
    }

    @Override
    public void onNeedSendServerSettings(Message message) {
        // The need-settings callback drives onServerParametersReceived, and the start-settings
        // callback below drives onServiceResourcesReceived.
        onServerParametersReceived(message);
    }

    @Override
    public void onSendServerSettingsStarted(Message message) {
    }

    @Override
    public void onSendServerSettingsSuccess(Message message) {
    }

    @Override
    public void onSendServerSettingsFail(Message message) {
    }

    @Override
    public void onSmsCodeSendSuccess(Message message) {
        onSmsCodeSent(message);
    }

    @Override
    public void onSmsCodeSendFail(Message message) {
        onSmsCodeError(message);
    }

    @Override
    public void onStartSendServerSettings(Message message) {
        onServiceResourcesReceived(message);
    }

    @Override
    public void onStartSecondStep(Message message) {
        onSecondStepRequested(message);
    }

    @Override
    public void onStartPickAccount(Message message) {
        onAccountPickerRequested(message);
    }

    @Override
    public void onStartDoRegistration(Message message) {
        onDoregistrationRequested(message);
    }

    @Override
    public void onStartGoogleAuth(Message message) {
        // This provider start goes to onAuthRequested, while the next three provider starts all
        // share onWebLoginRequested.
        onAuthRequested(message);
    }

    @Override
    public void onStartYahooAuth(Message message) {
        onWebLoginRequested(message);
    }

    @Override
    public void onStartYandexAuth(Message message) {
        onWebLoginRequested(message);
    }

    @Override
    public void onStartOutlookAuth(Message message) {
        onWebLoginRequested(message);
    }

    @Override
    public void onStartLoginScreen(Message message) {
        // The start of the login screen is reported as a chosen service.
        onServiceChosen(message);
    }

    @Override
    public void onAuthenticateOAuth(Message message) {
        onOAuthLoginRequested(message);
    }
}

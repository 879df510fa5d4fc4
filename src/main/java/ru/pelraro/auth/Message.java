/*
 * Carries an authentication event as a type plus an optional Bundle and an untyped extra object,
 * and routes it to the matching MessageListener callback. dispatch switches on the type, and each
 * Id has its own case that calls one listener method with the message itself.
 * LoginSuggestFragment, for example, builds one with AUTHENTICATE and the login data. Adding an Id
 * needs a new case and a new listener method: the switch has no default, so an Id without a case
 * is silently ignored.
 */
package ru.pelraro.auth;

import android.os.Bundle;

public class Message {
	public enum Id {
		ON_AUTH_SUCCEEDED, ON_AUTH_STARTED, ON_AUTH_CANCELLED, ON_AUTH_ERROR, ON_AUTH_FAILED, ON_NEED_SEND_SERVER_SETTINGS, ON_SEND_SERVER_SETTINGS_STARTED,
		ON_SEND_SERVER_SETTINGS_SUCCESS, ON_SEND_SERVER_SETTINGS_FAIL, ON_SMS_CODE_SEND_SUCCESS, ON_SMS_CODE_SEND_FAIL, START_SEND_SERVER_SETTINGS,
		START_SECOND_STEP, START_PICK_ACCOUNT, START_DOREGISTRATION, START_GOOGLE_AUTH, START_YAHOO_AUTH, START_YANDEX_AUTH, START_OUTLOOK_AUTH,
		START_LOGIN_SCREEN, AUTHENTICATE, AUTHENTICATE_OAUTH
	}
	
	/**
	 * Receivers implement every callback, since dispatch may call any of them; each gets the
	 * message so it can read data and extra.
	 */
	public interface MessageListener {
		void onAuthSucceeded(Message message);

		void onAuthStarted(Message message);

		void onAuthenticate(Message message);

		void onAuthCancelled(Message message);

		void onAuthError(Message message);

		void onAuthFailed(Message message);

		void onNeedSendServerSettings(Message message);

		void onSendServerSettingsStarted(Message message);

		void onSendServerSettingsSuccess(Message message);

		void onSendServerSettingsFail(Message message);

		void onSmsCodeSendSuccess(Message message);

		void onSmsCodeSendFail(Message message);

		void onStartSendServerSettings(Message message);

		void onStartSecondStep(Message message);

		void onStartPickAccount(Message message);

		void onStartDoRegistration(Message message);

		void onStartGoogleAuth(Message message);

		void onStartYahooAuth(Message message);

		void onStartYandexAuth(Message message);

		void onStartOutlookAuth(Message message);

		void onStartLoginScreen(Message message);
		
		void onAuthenticateOAuth(Message message);
	}

	/**
	 * Set once at construction and never changed; a null type makes dispatch throw
	 * NullPointerException at the switch.
	 */
	private Id type;
	/**
	 * Null when built with the one-argument constructor, so callers of getData must allow for
	 * that.
	 */
	private Bundle data;
	/**
	 * Set only by the three-argument constructor; consumers must know which type to cast it to for
	 * each Id.
	 */
	private Object extra;

	public Message(Id messageType) {
		type = messageType;
	}

	/**
	 * The constructors chain, so each sets the type and the longer ones add data and then extra.
	 */
	public Message(Id messageType, Bundle bundle) {
		this(messageType);
		data = bundle;
	}

	public Message(Id messageType, Bundle bundle, Object extraData) {
		this(messageType, bundle);
		extra = extraData;
	}

	public Bundle getData() {
		return data;
	}

	public Object getExtra() {
		return extra;
	}

	/**
	 * Calls the one listener method that matches the type, passing this message; the listener must
	 * be non-null.
	 */
	public void dispatch(MessageListener listener) {
		switch (type) {
		case ON_AUTH_SUCCEEDED:
			listener.onAuthSucceeded(this);
			break;
		case ON_AUTH_STARTED:
			listener.onAuthStarted(this);
			break;
		case ON_AUTH_CANCELLED:
			listener.onAuthCancelled(this);
			break;
		case ON_AUTH_ERROR:
			listener.onAuthError(this);
			break;
		case ON_AUTH_FAILED:
			listener.onAuthFailed(this);
			break;
		case ON_NEED_SEND_SERVER_SETTINGS:
			listener.onNeedSendServerSettings(this);
			break;
		case ON_SEND_SERVER_SETTINGS_STARTED:
			listener.onSendServerSettingsStarted(this);
			break;
		case ON_SEND_SERVER_SETTINGS_SUCCESS:
			listener.onSendServerSettingsSuccess(this);
			break;
		case ON_SEND_SERVER_SETTINGS_FAIL:
			listener.onSendServerSettingsFail(this);
			break;
		case ON_SMS_CODE_SEND_SUCCESS:
			listener.onSmsCodeSendSuccess(this);
			break;
		case ON_SMS_CODE_SEND_FAIL:
			listener.onSmsCodeSendFail(this);
			break;
		case START_SEND_SERVER_SETTINGS:
			listener.onStartSendServerSettings(this);
			break;
		case START_SECOND_STEP:
			listener.onStartSecondStep(this);
			break;
		case START_PICK_ACCOUNT:
			listener.onStartPickAccount(this);
			break;
		case START_DOREGISTRATION:
			listener.onStartDoRegistration(this);
			break;
		case START_GOOGLE_AUTH:
			listener.onStartGoogleAuth(this);
			break;
		case START_YAHOO_AUTH:
			listener.onStartYahooAuth(this);
			break;
		case START_YANDEX_AUTH:
			listener.onStartYandexAuth(this);
			break;
		case START_OUTLOOK_AUTH:
			listener.onStartOutlookAuth(this);
			break;
		case START_LOGIN_SCREEN:
			listener.onStartLoginScreen(this);
			break;
		case AUTHENTICATE:
			listener.onAuthenticate(this);
			break;
		case AUTHENTICATE_OAUTH:
			listener.onAuthenticateOAuth(this);
			break;
		}

	}

}

/*
 * Callbacks only. Each carries what the finished step produced, such as tokens, counts, seconds to
 * wait and the phone, for the host to start the next step with.
 */
package unnamed;

/**
 * The screen that leads an account through checking, confirming and changing its phone number;
 * each step's fragment reports here when it is done.
 */
public interface PhoneChangeHost {

    void onPhoneChecked(String login, int remainingSeconds, int sentSmsCount);

    void onPhoneConfirmed(String token);

    void onPhoneChangeConfirmed(String regToken, String token, int codeLength, int waitSeconds, String phone);

    void onPhoneRequestSent(String token);

    void onAttemptsExceeded();

    /**
     * The server deleted the account (opened from "delete account").
     */
    void onAccountDeleted();
}

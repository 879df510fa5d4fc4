/*
 * Adds statuses that only authorization commands return; because CAPTCHA extends ERROR, any check
 * for ERROR also matches it.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * Statuses of the authorization commands, besides the common ones of CommandStatus.
 */
public class AuthCommandStatus {

    /**
     * The server asks for a captcha; the data is what the server sent with the request.
     */
    public static class CAPTCHA<V> extends CommandStatus.ERROR<V> {
        public CAPTCHA() {
        }

        public CAPTCHA(V data) {
            super(data);
        }
    }
}

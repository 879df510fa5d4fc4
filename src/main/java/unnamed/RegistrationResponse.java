/*
 * A namespace only: the private constructor prevents instances, and the one nested type keeps the
 * password exactly as it was passed in.
 */
package unnamed;

/**
 * What the registration service answers when a new account is made.
 */
public class RegistrationResponse {

    private RegistrationResponse() {
    }

    /**
     * The new account's sign-in credentials, its password as the service set it.
     */
    public static class Credentials {
        private final String mPassword;

        public Credentials(String password) {
            mPassword = password;
        }

        public String getPassword() {
            return mPassword;
        }
    }
}

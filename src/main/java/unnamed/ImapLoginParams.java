/*
 * Immutable IMAP login data: a login, a password and optional incoming and outgoing endpoints,
 * created only through Builder. Builder.build refuses a missing login or password. That is what
 * lets equals and hashCode call methods on those two fields without null checks while treating the
 * endpoints as nullable.
 */
package unnamed;

import ru.pelraro.mailbox.cmd.imap.Endpoint;

public class ImapLoginParams {

    private final String login;
    private final String password;
    private final Endpoint incomingEndpoint;
    private final Endpoint outgoingEndpoint;

    private ImapLoginParams(String login, String password, Endpoint incomingEndpoint, Endpoint outgoingEndpoint) {
        this.login = login;
        this.password = password;
        this.incomingEndpoint = incomingEndpoint;
        this.outgoingEndpoint = outgoingEndpoint;
    }

    public Endpoint getIncomingEndpoint() {
        return incomingEndpoint;
    }

    public Endpoint getOutgoingEndpoint() {
        return outgoingEndpoint;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImapLoginParams that = (ImapLoginParams) o;

        // The login and password are never null here because build requires both. The endpoints
        // may be null, and two null endpoints compare equal.
        if (!login.equals(that.login)) return false;
        if (!password.equals(that.password)) return false;
        if (outgoingEndpoint != null ? !outgoingEndpoint.equals(that.outgoingEndpoint) : that.outgoingEndpoint != null)
            return false;
        return incomingEndpoint != null ? incomingEndpoint.equals(that.incomingEndpoint) : that.incomingEndpoint == null;

    }

    @Override
    public int hashCode() {
        // Combines the four fields with the usual multiplier of 31, a null endpoint adding 0, so
        // objects that are equal by equals get the same hash.
        int result = login.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + (outgoingEndpoint != null ? outgoingEndpoint.hashCode() : 0);
        result = 31 * result + (incomingEndpoint != null ? incomingEndpoint.hashCode() : 0);
        return result;
    }

    /**
     * Mutable builder. Each setter returns the same builder so calls can be chained, and the
     * values it holds stay in place for further builds.
     */
    public static class Builder {
        private String login;
        private String password;
        private Endpoint incomingEndpoint;
        private Endpoint outgoingEndpoint;

        private Builder() {
        }

        public Builder login(String login) {
            this.login = login;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder incomingEndpoint(Endpoint incomingEndpoint) {
            this.incomingEndpoint = incomingEndpoint;
            return this;
        }

        public Builder outgoingEndpoint(Endpoint outgoingEndpoint) {
            this.outgoingEndpoint = outgoingEndpoint;
            return this;
        }

        /**
         * Both required fields are checked before the constructor runs; calling build without a
         * login, for example, throws NullPointerException with the message "Login should be set".
         */
        public ImapLoginParams build() {
            requireField(login, "Login");
            requireField(password, "Password");
            return new ImapLoginParams(login, password, incomingEndpoint, outgoingEndpoint);
        }

        private void requireField(String field, String name) {
            if (field == null) {
                throw new NullPointerException(name + " should be set");
            }
        }
    }
}

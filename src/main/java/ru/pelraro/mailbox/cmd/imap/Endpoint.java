package ru.pelraro.mailbox.cmd.imap;

/**
 * Object which describes mail server by host and port and authentication mechanism that
 * should be used for connection.
 *
 */
public class Endpoint {

    /**
     * Possible authentication mechanisms. PLAIN - default, Open Raw text authentication,
     * XOAUTH2 - google/oauth 2.0 authentication.
     */
    public enum AuthMechanism {
        /**
         * Open raw text authentication.
         */
        PLAIN,
        /**
         * Google OAUTH 2.0.
         */
        XOAUTH2,
        /**
         * Only PLAIN has a fixed role here, as the default set in the constructor.
         */
        ATOKEN,


    }

    /**
     * Possible authentication modes: plain - just plain connection (use as is), SSL - use ssl
     * authentication, TLS - use tls authentication
     */
    public enum Auth {
        /**
         * Plain connection.
         */
        NONE,
        /**
         * Use ssl authentication.
         */
        SSL,
        /**
         * Use TLS (STARTTLS) authentication.
         */
        TLS
    }

    private final String host;
    private final int port;
    private final Auth auth;
    /**
     * This is the only mutable field, and it is left out of equals, hashCode and toString.
     */
    private AuthMechanism authMechanism;

    /**
     * Setup an endpoint for host port and auth mechanism.
     *
     * @param host - mail host
     * @param port - mail port
     * @param auth - possible values {@link Auth}
     */
    public Endpoint(final String host, final int port, final Auth auth) {
        this.port = port;
        this.host = host;
        this.auth = auth;
        // Every new endpoint starts with PLAIN until setAuthMechanism is called.
        authMechanism = AuthMechanism.PLAIN;
    }

    /**
     * Set possible values of authentication mechanism(s).
     *
     * @param m - value of {@link AuthMechanism} enum.
     */
    public void setAuthMechanism(final AuthMechanism m) {
        authMechanism = m;
    }

    /**
     * Value of mail authentication mechanism {@link AuthMechanism}.
     *
     * @return - value of found authentication mechanism.
     */
    public AuthMechanism getAuthMechanism() {
        return authMechanism;
    }

    /**
     * Port of mail host.
     *
     * @return - value of port
     */
    public int getPort() {
        return port;
    }

    /**
     * Hostname of mail server.
     *
     * @return name of host.
     */
    public String getHost() {
        return host;
    }

    /**
     * Authentication mode. Value of {@link Auth}
     *
     * @return authentication mode.
     */
    public Auth getAuth() {
        return auth;
    }

    @Override
    public String toString() {
        return "Endpoint{" +
                host + ":" + port +
                ", " + auth +
                '}';
    }

    /**
     * Two endpoints that differ only in auth mechanism compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            Endpoint endpoint = (Endpoint) o;
            if (port != endpoint.port || !host.equals(endpoint.host) || auth != endpoint.auth) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = port;
        result = 31 * result + host.hashCode();
        result = 31 * result + auth.hashCode();
        return result;
    }
}

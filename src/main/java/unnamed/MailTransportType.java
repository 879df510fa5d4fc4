/*
 * Builds JavaMail sessions for the incoming IMAP and outgoing SMTP connections from one set of
 * login params. Each constant picks its endpoint and protocol name. The shared createProperties
 * fills port, encryption, append buffer, peek and auth-mechanism properties under the
 * mail.<protocol> prefix. SMTP adds host, auth and quitwait on top.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.util.Properties;

import javax.mail.Session;

import ru.pelraro.mailbox.cmd.imap.Endpoint;

public enum MailTransportType {

    IMAP {
        @Override
        public String getTransportName(ImapLoginParams params) {
            // Auth SSL uses "imaps"; TLS (STARTTLS) and NONE both use plain "imap".
            return (params.getIncomingEndpoint().getAuth() == Endpoint.Auth.SSL) ? "imaps" : "imap";
        }

        @Override
        protected Endpoint getEndpoint(ImapLoginParams params) {
            return params.getIncomingEndpoint();
        }
    }, SMTP {
        @Override
        public String getTransportName(ImapLoginParams params) {
            return "smtp";
        }

        @Override
        protected Endpoint getEndpoint(ImapLoginParams params) {
            return params.getOutgoingEndpoint();
        }

        @NonNull
        @Override
        protected Properties createProperties(ImapLoginParams params, Endpoint endpoint) {
            Properties p = super.createProperties(params, endpoint);
            final String transportName = getTransportName(params);
            // Host is set only for SMTP, which also turns on authentication and does not wait for
            // the reply to QUIT.
            p.setProperty("mail." + transportName + ".host", getEndpoint(params).getHost());
            p.setProperty("mail." + transportName + ".auth", "true");
            p.setProperty("mail." + transportName + ".quitwait", "false");
            return p;
        }
    };

    static {
        // Runs once when the enum class loads and sets a JVM-wide property that makes JavaMail
        // decode encoded attachment file names.
        System.setProperty("mail.mime.decodefilename", "true");
    }

    public abstract String getTransportName(ImapLoginParams params);

    public Session create(ImapLoginParams params) {
        // Session.getInstance gives a new session per call rather than a shared default one.
        return Session.getInstance(createProperties(params, getEndpoint(params)));
    }

    @NonNull
    protected Properties createProperties(ImapLoginParams params, Endpoint endpoint) {
        Properties p = new Properties();
        final String transportName = getTransportName(params);
        // The port comes from getEndpoint(params), while encryption and mechanism come from the
        // endpoint argument. create passes the same endpoint for both.
        p.setProperty("mail." + transportName + ".port", String.valueOf(getEndpoint(params).getPort()));
        // For example, an SSL IMAP endpoint yields mail.imaps.ssl.enable=true, while a TLS one
        // yields mail.imap.starttls.enable=true.
        switch (endpoint.getAuth()) {
            case TLS:
                p.put("mail." + transportName + ".starttls.enable", "true");
                break;
            case SSL:
                p.put("mail." + transportName + ".ssl.enable", "true");
                break;
            case NONE:
                p.put("mail." + transportName + ".ssl.enable", "false");
                break;
        }
        p.put("mail." + transportName + ".appendbuffersize", "4096");
        p.put("mail." + transportName + ".peek", "true");
        // The enum constant's name, for example XOAUTH2, becomes the allowed mechanism list.
        p.put("mail." + transportName + ".auth.mechanisms", endpoint.getAuthMechanism().name());
        return p;
    }

    protected abstract Endpoint getEndpoint(ImapLoginParams params);
}

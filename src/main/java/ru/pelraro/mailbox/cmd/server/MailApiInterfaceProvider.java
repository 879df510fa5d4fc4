/*
 * Wires the mail API into the command framework. createApiInterface hands out an interface backed
 * by the single MailApiFactory, and that factory builds, for each command, the host provider, the
 * cookie session setter, the response processor and the delegate that reads the status. When a
 * request is built, CookieSessionSetter takes the login from the command's params through loginOf,
 * loads the stored Session through readSession and adds its cookie value to the connection.
 * readSession locks on the MpopCookieHelper class object, so it shares one lock with any other
 * block that synchronizes on that class.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.stmt.QueryBuilder;

import java.net.URLConnection;
import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;
import unnamed.ApiHostConfig;
import unnamed.AuthErrorInfo;
import unnamed.BaseResponseProcessor;
import unnamed.CommandConfig;
import unnamed.HostProvider;
import unnamed.ResponseProcessor;

/**
 * The mail service's HTTP API as {@link CommandConfig} names it for the server commands: its host
 * (host name "new_mail_api" of the host preferences), the account session sent as a cookie, and
 * the reply envelope {"status", "body"}.
 */
@LogConfig(logLevel = Level.D, logTag = "MailApiInterfaceProvider")
public class MailApiInterfaceProvider implements CommandConfig.ApiInterfaceProvider {

    public static final String API_NAME = "MAIL_API";

    public static final String HOST_NAME = "new_mail_api";

    public static final String SESSION_COOKIE = "Mpop";

    private static final Log LOG = Log.getLog(MailApiInterfaceProvider.class);

    /**
     * One factory is shared by every interface this provider creates. It has no fields, so sharing
     * it across commands carries no state between them.
     */
    private static final MailApiFactory FACTORY = new MailApiFactory();

    @Override
    public CommandConfig.ApiInterface createApiInterface(String apiName) {
        // The apiName argument is not consulted: every name gets an interface backed by the same
        // FACTORY.
        return new CommandConfig.ApiInterface() {
            @Override
            public CommandConfig.ApiFactory getApiFactory() {
                return FACTORY;
            }
        };
    }

    public static HostProvider createMailApiHost(Context context) {
        // The two string resources supply the default scheme and host, passed along with
        // HOST_NAME.
        return new ApiHostConfig(context, HOST_NAME, R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host);
    }

    /**
     * The stored session of the account, null when it has none.
     */
    public static Session readSession(Context context, String login) {
        // This read cannot interleave with any other block that synchronizes on the same class
        // object.
        synchronized (ru.pelraro.mailbox.content.impl.MpopCookieHelper.class) {
            try {
                QueryBuilder<Session, String> queryBuilder = MailContentProvider.getSessionDao(context).queryBuilder();
                // The row is matched where ACCOUNT_ID equals the login. queryForFirst returns null
                // when no row matches, and only the first row when several do.
                queryBuilder.where().eq(Session.ACCOUNT_ID, login);
                return queryBuilder.queryForFirst();
            } catch (SQLException e) {
                LOG.e("Can't read session of " + login, e);
                return null;
            }
        }
    }

    /**
     * The account a command's params name: the login of account params or of a message to send.
     */
    static String loginOf(Object params) {
        // Only these two params types carry a login. Any other params, including null, give null,
        // and then the command is sent without a cookie.
        if (params instanceof ServerCommandEmailParams) {
            return ((ServerCommandEmailParams) params).getLogin();
        }
        if (params instanceof SendMailParameters) {
            return ((SendMailParameters) params).getLogin();
        }
        return null;
    }

    static class MailApiFactory implements CommandConfig.ApiFactory {

        @Override
        public HostProvider createHostProvider(Context context) {
            return createMailApiHost(context);
        }

        @Override
        public CommandConfig.SessionSetter createSessionSetter(NetworkCommand command) {
            return new CookieSessionSetter(command);
        }

        @Override
        public ResponseProcessor createResponseProcessor(NetworkCommand.HttpResponse response, NetworkCommand.ResponseDelegate delegate) {
            // This anonymous subclass overrides nothing, so responses get BaseResponseProcessor's
            // handling unchanged.
            return new BaseResponseProcessor(response, delegate) {
            };
        }

        @Override
        public NetworkCommand.ResponseDelegate createResponseDelegate(NetworkCommand command) {
            return createDelegate(command);
        }

        /**
         * The method is generic so that command.new can create the inner ResponseDelegate class
         * bound to this particular command instance.
         */
        private static <P, T> NetworkCommand<P, T>.ResponseDelegate createDelegate(final NetworkCommand<P, T> command) {
            return command.new ResponseDelegate() {
                @Override
                public String getResponseStatusImpl(String text) {
                    return BaseResponseProcessor.readEnvelopeStatus(text);
                }

                @Override
                public CommandStatus<?> onFolderAccessDenied() {
                    // A denied folder access maps to the common FOLDER_ACCESS_DENIED status, with
                    // no data.
                    return new CommandStatus.FOLDER_ACCESS_DENIED<>();
                }
            };
        }
    }

    /**
     * Sends the session cookie of the command's account. A command whose params name no account
     * goes without a session; an account without a stored session fails with BAD_SESSION.
     */
    static class CookieSessionSetter implements CommandConfig.SessionSetter {

        private final NetworkCommand<?, ?> mCommand;

        CookieSessionSetter(NetworkCommand<?, ?> command) {
            mCommand = command;
        }

        /**
         * The session travels only as a cookie, so nothing is added to the URL.
         */
        @Override
        public void setInUrl(Uri.Builder builder) throws NetworkCommand.BadSessionException {
        }

        @Override
        public void setInConnection(URLConnection connection) throws NetworkCommand.BadSessionException {
            String login = loginOf(mCommand.getParams());
            if (login == null) {
                return;
            }
            Session session = readSession(mCommand.getContext(), login);
            // A stored row with a null cookie value counts as no session at all.
            if (session == null || session.getCookieValue() == null) {
                // The exception carries the login and the command's auth info in an AuthErrorInfo;
                // its third argument is null.
                throw new NetworkCommand.BadSessionException("no session for " + login,
                        new AuthErrorInfo(login, mCommand.getAuthInfo(), null));
            }
            // addRequestProperty appends rather than replaces, so any Cookie header set earlier on
            // the connection is kept. For example, a cookie value abc gives the header Mpop=abc.
            connection.addRequestProperty("Cookie", SESSION_COOKIE + "=" + session.getCookieValue());
        }
    }
}

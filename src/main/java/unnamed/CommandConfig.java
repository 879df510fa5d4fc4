/*
 * Declares a runtime annotation for command classes, together with the factory interfaces that
 * build a command's server side. The provider class set in getProviderClass turns the API name
 * into an ApiInterface. Its ApiFactory then supplies each network command with a host provider, a
 * session setter, a response delegate and a response processor. The processor is built from one
 * HTTP reply together with a delegate. Factory bundles the sign-in command with the same kinds of
 * network pieces and a session factory. Because the annotation is inherited, a subclass without
 * its own annotation takes its parent's values.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

/**
 * Names the server a command talks to. HTTP commands name the provider of their API and the API's
 * name (NetworkCommand builds host, session and reply processing from it); IMAP commands name their
 * kind. Subclasses inherit it, and AuthorizedCommand takes an annotated command's result for a
 * CommandStatus.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandConfig {

    /**
     * The default is the interface itself, not an implementation, so an annotation that sets only
     * name or type names no usable provider.
     */
    Class<? extends ApiInterfaceProvider> getProviderClass() default ApiInterfaceProvider.class;

    /**
     * Empty by default, for commands that name no API.
     */
    String getApiName() default "";

    String name() default "";

    /**
     * Void.class by default; IMAP commands put a marker class such as CommandTypes.Imap here.
     */
    Class<?> type() default Void.class;

    /**
     * Hands out the API that a provider class serves under a name.
     */
    interface ApiInterfaceProvider {
        ApiInterface createApiInterface(String apiName);
    }

    interface ApiInterface {
        ApiFactory getApiFactory();
    }

    /**
     * What a network command of one API needs: its host, how the session goes with the request,
     * and how the reply is read.
     */
    interface ApiFactory {
        HostProvider createHostProvider(Context context);

        SessionSetter createSessionSetter(NetworkCommand command);

        /**
         * Takes the delegate as well as the reply, so a delegate made by createResponseDelegate
         * for the command can be handed in.
         */
        ResponseProcessor createResponseProcessor(NetworkCommand.HttpResponse response, NetworkCommand.ResponseDelegate delegate);

        NetworkCommand.ResponseDelegate createResponseDelegate(NetworkCommand command);
    }

    /**
     * Puts the account session into a request, in its URL or on its connection.
     */
    interface SessionSetter {
        void setInUrl(Uri.Builder builder) throws NetworkCommand.BadSessionException;

        void setInConnection(URLConnection connection) throws NetworkCommand.BadSessionException;
    }

    /**
     * The sign-in side of a server: the command that signs an account in, and the pieces of its
     * network commands.
     */
    interface Factory {
        CommandResult<?, CommandStatus<?>> createCommand(Context context, String login);

        NetworkCommand.ResponseDelegate createNetworkParams(NetworkCommand networkCommand);

        NetworkResult createNetworkCommand(NetworkCommand.HttpResponse httpResponse, NetworkCommand.ResponseDelegate responseDelegate);

        StatusResult createNetworkStatus(NetworkCommand networkCommand);

        SessionFactory createSessionFactory(Context context);
    }

    /**
     * The status a network command came to.
     */
    interface StatusResult {
    }
}

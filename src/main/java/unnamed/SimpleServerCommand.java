/*
 * Base for server commands that need no parsed reply body. Its delegate reports OK for every reply
 * text and maps denied folder access to its own status. Subclasses wrap the raw text in a Result.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

/**
 * A server command whose reply carries nothing but its status.
 */
public abstract class SimpleServerCommand<P, V> extends ServerCommandBase<P, V> {

    /**
     * The text of an OK reply. The last step of a phone registration (CookieRequestCommand) is
     * answered with the new account's password, so the reply is also read as its credentials.
     */
    public static class Result extends RegistrationResponse.Credentials {

        /**
         * The text is kept here as well as handed to the credentials base, so getText returns the
         * raw reply.
         */
        private final String mText;

        public Result(String text) {
            super(text);
            mText = text;
        }

        public String getText() {
            return mText;
        }
    }

    public SimpleServerCommand(Context context, P params) {
        super(context, params);
    }

    public SimpleServerCommand(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    /**
     * Any HTTP 200 reply counts as OK: the reply need not be an envelope.
     */
    @Override
    protected NetworkCommand<P, V>.ResponseDelegate getCustomDelegate() {
        return new ResponseDelegate() {
            @Override
            public String getResponseStatusImpl(String text) {
                // The text is never inspected, so an error written in the body still reads as OK.
                return String.valueOf(BaseResponseProcessor.STATUS_OK);
            }

            @Override
            public CommandStatus<?> onFolderAccessDenied() {
                return new CommandStatus.FOLDER_ACCESS_DENIED<>();
            }
        };
    }

    protected Result getOkResult(NetworkCommand.HttpResponse response) {
        // Builds the OK value from the whole reply text, without parsing it.
        return new Result(response.getText());
    }
}

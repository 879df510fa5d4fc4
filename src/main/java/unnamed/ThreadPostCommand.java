/*
 * Base for thread action requests. The reply body is returned as raw text, and subclasses supply
 * the parameters and path.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ThreadPostBaseParams;

/**
 * A request that acts on threads (move, spam, unspam, remove); the status is all its reply says.
 */
public abstract class ThreadPostCommand<P extends ThreadPostBaseParams> extends ServerCommandBase<P, String> {

    public ThreadPostCommand(Context context, P params) {
        super(context, params);
    }

    @Override
    protected String onPostExecuteRequest(NetworkCommand.HttpResponse response) {
        // No parsing: the text is kept as the command's result.
        return response.getText();
    }
}

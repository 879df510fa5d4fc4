/*
 * Base for commands whose reply needs no parsing: the response text itself becomes the result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import unnamed.HostProvider;
import unnamed.ServerCommandBase;

/**
 * A server command whose result is the reply's text as it came.
 */
public abstract class TextReplyCommand<P> extends ServerCommandBase<P, String> {

    public TextReplyCommand(Context context, P params) {
        super(context, params);
    }

    /**
     * Lets a subclass take its host from a HostProvider instead of the default server, as
     * SendPongCmd does.
     */
    public TextReplyCommand(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected String onPostExecuteRequest(HttpResponse response) {
        // Nothing is parsed, so this step never throws PostExecuteException.
        return response.getText();
    }
}

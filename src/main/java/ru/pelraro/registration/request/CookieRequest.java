/*
 * Wraps a CookieRequestCommand for an absolute URL in a CommandRequest. The protected constructor
 * limits creation to subclasses and same-package code.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandRequest;

@LogConfig(logLevel = Level.V, logTag = "CookieRequest")
public class CookieRequest extends CommandRequest<CookieRequestCommand> {

    private static final Log LOG = Log.getLog(CookieRequest.class);

    protected CookieRequest(Context context, String url) {
        super(context, new CookieRequestCommand(context, url));
    }
}

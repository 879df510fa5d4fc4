/*
 * Posts the full registration form, including the code held in AccountData, to
 * api/v1/user/signup/secret on the registration host, and returns the reply's body as a string.
 * Failed statuses and a refused form are mapped by RegServerRequest's delegate.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Sends the registration form of an account secured by a question; the reply's body is the registration's id.
 */
@LogConfig(logLevel = Level.V, logTag = "RegQstCmd")
@UrlPath(segments = {"api", "v1", "user", "signup", "secret"})
public class RegQstCmd extends RegServerRequest<RegFormParams, String> {

    public RegQstCmd(Context context, AccountData accountData) {
        super(context, new RegFormParams(accountData));
    }

    @Override
    protected String onPostExecuteRequest(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
        // A reply without a body key throws PostExecuteException from readBody instead of
        // returning null.
        return readBody(response);
    }
}

/*
 * Posts the confirmed registration form to api/v1/user/signup/token and returns the reply's body
 * string. It shares the host, the envelope reading and the error mapping of RegServerRequest.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Has the confirmed registration made into a mailbox; the reply's body is its sign-in token, the
 * password the service set for it.
 */
@LogConfig(logLevel = Level.V, logTag = "RegTokenCmd")
@UrlPath(segments = {"api", "v1", "user", "signup", "token"})
public class RegTokenCmd extends RegServerRequest<RegFormParams, String> {

    public RegTokenCmd(Context context, AccountData accountData) {
        super(context, new RegFormParams(accountData));
    }

    @Override
    protected String onPostExecuteRequest(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
        // A missing body throws PostExecuteException here rather than giving a null token.
        return readBody(response);
    }
}

package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Asks for the new account's sign-in token once its registration is confirmed; the reply's body is the token.
 */
@LogConfig(logLevel = Level.V, logTag = "RegTokenCmd")
@UrlPath(segments = {"api", "v1", "user", "signup", "token"})
public class RegTokenCmd extends RegServerRequest<RegFormParams, String> {

    public RegTokenCmd(Context context, AccountData accountData) {
        super(context, new RegFormParams(accountData));
    }

    @Override
    protected String onPostExecuteRequest(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
        return readBody(response);
    }
}

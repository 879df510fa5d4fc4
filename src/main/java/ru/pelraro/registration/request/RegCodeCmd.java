/*
 * Posts the account data as a form to the signup endpoint and gives back the reply body as text.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Sends the registration form with the code the service sent for its address; the reply's body is
 * the new registration's id.
 */
@LogConfig(logLevel = Level.V, logTag = "RegCodeCmd")
@UrlPath(segments = {"api", "v1", "user", "signup"})
public class RegCodeCmd extends RegServerRequest<RegFormParams, String> {

    public RegCodeCmd(Context context, AccountData accountData) {
        super(context, new RegFormParams(accountData));
    }

    // The String read from the body becomes this command's result, as the second type argument of
    // RegServerRequest declares.
    @Override
    protected String onPostExecuteRequest(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
        return readBody(response);
    }
}

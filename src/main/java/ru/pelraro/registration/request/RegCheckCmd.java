/*
 * Sends the account data, with the registration id written into it, to the signup check endpoint.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Checks that the registration with the given id is complete; the reply names the address of the
 * new account's session cookie.
 */
@LogConfig(logLevel = Level.V, logTag = "RegCheckCmd")
@UrlPath(segments = {"api", "v1", "user", "signup", "check"})
public class RegCheckCmd extends RegServerCookieRequest<RegFormParams> {

    public RegCheckCmd(Context context, AccountData accountData, String id) {
        super(context, new RegFormParams(withId(accountData, id)));
    }

    // Static so it can run inside the super(...) argument. It sets the id on the caller's
    // AccountData itself and returns that same instance.
    private static AccountData withId(AccountData accountData, String id) {
        accountData.setId(id);
        return accountData;
    }
}

/*
 * Posts the account data together with the confirmation code to the phone-confirm signup endpoint.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Confirms a phone registration with the code sent to the phone; the reply names the address of
 * the new account's session cookie.
 */
@LogConfig(logLevel = Level.V, logTag = "RegConfirmCmd")
@UrlPath(segments = {"api", "v1", "user", "signup", "phone", "confirm"})
public class RegConfirmCmd extends RegServerCookieRequest<RegFormParams> {

    public RegConfirmCmd(Context context, AccountData accountData, String code) {
        // The code goes into the form parameters next to the account data.
        super(context, new RegFormParams(accountData, code));
    }
}

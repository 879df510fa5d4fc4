/*
 * Turns an account's registration form into POST parameters. The constructor copies the address,
 * password, id and code from AccountData once. The sex parameter is instead read through getSex,
 * the getter its annotation names. Name and birthday come from NameBirthdayParams.
 */
package ru.pelraro.registration.request;

import android.support.annotation.Keep;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.registration.ui.AccountData;

/**
 * The registration form as the registration steps send it: name and birthday (JSON), sex, the new
 * address, its password and the confirmation code the user entered.
 */
@Keep
public class RegFormParams extends NameBirthdayParams {

    @Param(method = HttpMethod.POST, name = "sex", useGetter = true, getterName = "getSex")
    private String mSex;
    @Param(method = HttpMethod.POST, name = "email")
    private final String mEmail;
    @Param(method = HttpMethod.POST, name = "password")
    private final String mPassword;
    @Param(method = HttpMethod.POST, name = "code")
    private final String mCode;
    @Param(method = HttpMethod.POST, name = "id")
    private final String mId;

    /**
     * Kept so getSex reads the account's sex when the parameter is taken, not at construction.
     */
    private final AccountData mAccountData;

    public RegFormParams(AccountData accountData) {
        // Uses the code already stored in accountData; ConfirmationFieldFragment sets it with
        // setCode before any request is built from the account.
        this(accountData, accountData.getCode());
    }

    public RegFormParams(AccountData accountData, String code) {
        super(accountData);
        mAccountData = accountData;
        mEmail = accountData.getEmail();
        mPassword = accountData.getPassword();
        mCode = code;
        mId = accountData.getId();
    }

    public String getSex() {
        // Gives null when no sex was chosen, so getStringValue is never called on a missing value.
        return mAccountData.getSex() == null ? null : mAccountData.getSex().getStringValue();
    }
}

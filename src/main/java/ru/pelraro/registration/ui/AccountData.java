/*
 * Serializable holder for one account being registered: the form values (name, surname, birth
 * date, sex, login, domain, password), values filled in later (id, code, cookie) and optional
 * phone and extra email. Being Serializable lets the confirmation screens pass it as the
 * "account_data" intent extra and return it to the previous screen. The e-mail address is never
 * stored; it is built from login and domain each time it is asked for.
 */
package ru.pelraro.registration.ui;

import java.io.Serializable;
import java.util.Calendar;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AccountData")
public class AccountData implements Serializable
{
    /**
     * A fixed serialVersionUID keeps instances written with this class readable after compatible
     * edits to the class.
     */
    private static final long serialVersionUID = -8562120781241903460L;
    private static final Log LOG = Log.getLog(AccountData.class);

    /**
     * Each constant carries a lowercase English word that getStringValue returns, e.g. WOMAN gives
     * "female".
     */
    public static enum Sex
    {
        MAN("male"),
        WOMAN("female");

        private final String value;

        private Sex(String s)
        {
            value = s;
        }

        public String getStringValue()
        {
            return value;
        }
    }
    // Account data
    private String mUserName;
    private String mSurName;
    private String mLogin;
    private String mRegistrationDomain;
    private String mPassword;
    private Sex mSex;
    private Calendar mDate;
    // other data
    private String id;
    private String code;
    private String cookie;
    // service additional information
    private String mPhone;
    private String mAdditEmail;

    /**
     * Sets only the seven core fields. id, code, cookie, phone and extra email start as null.
     */
    public AccountData(String userName, String surName, Calendar date, AccountData.Sex sex, String login, String registrationDomain, String password)
    {
        mUserName = userName;
        mSurName = surName;
        mDate = date;
        mSex = sex;
        mLogin = login;
        mRegistrationDomain = registrationDomain;
        mPassword = password;
    }

    /**
     * Overwrites the same seven fields as the constructor, in place. id, code, cookie and phone
     * keep their current values.
     */
    public void setAccountData(String userName, String surName, Calendar date, AccountData.Sex sex, String login, String registrationDomain, String password)
    {
        mUserName = userName;
        mSurName = surName;
        mDate = date;
        mSex = sex;
        mLogin = login;
        mRegistrationDomain = registrationDomain;
        mPassword = password;
    }

    public String getCookie()
    {
        return cookie;
    }

    public void setCookie(String cookie)
    {
        this.cookie = cookie;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getEmail()
    {
        return mLogin + "@" + mRegistrationDomain;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getPhone()
    {
        return mPhone;
    }

    public void setPhone(String phone)
    {
        mPhone = phone;
    }

    /**
     * Returns the stored Calendar itself, not a copy, so changes made through it show up in this
     * object.
     */
    public Calendar getDate()
    {
        return mDate;
    }

    public void setDate(Calendar date)
    {
        mDate = date;
    }

    public String getLogin()
    {
        return mLogin;
    }

    public void setLogin(String login)
    {
        mLogin = login;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public void setUserName(String userName)
    {
        mUserName = userName;
    }

    public String getSurName()
    {
        return mSurName;
    }

    public void setSurName(String surName)
    {
        mSurName = surName;
    }

    public Sex getSex()
    {
        return mSex;
    }

    public void setSex(Sex sex)
    {
        mSex = sex;
    }

    /**
     * The domain has no setter here. Only the constructor and setAccountData change it.
     */
    public String getRegistrationDomain()
    {
        return mRegistrationDomain;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public void setPassword(String password)
    {
        mPassword = password;
    }

    public String getAdditEmail()
    {
        return mAdditEmail;
    }
}

/*
 * Serializable base of pushed messages; each subclass says through getProfileId which account
 * login a message belongs to.
 */
package ru.pelraro.util.push;

import java.io.Serializable;

/**
 * A message delivered for one account (the profile id is the account's login).
 */
public abstract class PushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract String getProfileId();
}

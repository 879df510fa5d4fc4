/*
 * Holds the parameters of a server command that sends push settings for all accounts together: an
 * instruction flag, the push token, a private copy of the account list and a filter accessor. It
 * only stores values given at construction and hands them out through getters, so it keeps no
 * state beyond those values. The application context and the filters are transient fields, so any
 * Java serialization of these params leaves them out.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;

/**
 * Params of a push settings request that concerns every account of the device at once: the push
 * token, the accounts and the push filters they go with.
 */
public abstract class MultiAccountSettings extends ServerCommandEmailParams {

    private final transient Context mApplicationContext;
    private final boolean mInstruction;
    private final String mToken;
    private final List<MailboxProfile> mAccounts;
    private final transient FilterAccessor mFilters;

    public MultiAccountSettings(MailboxContext context, Context applicationContext, boolean isInstruction,
                                String pushToken, List<MailboxProfile> accounts, FilterAccessor filters) {
        super(context);
        mApplicationContext = applicationContext;
        mInstruction = isInstruction;
        mToken = pushToken;
        // The list is copied, so later changes to the caller's list don't reach these params. A
        // null list becomes an immutable empty list, so getAccounts never returns null.
        mAccounts = accounts == null ? Collections.<MailboxProfile>emptyList() : new ArrayList<>(accounts);
        mFilters = filters;
    }

    protected Context getApplicationContext() {
        return mApplicationContext;
    }

    public boolean isInstruction() {
        return mInstruction;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Returns the held list itself rather than a copy. For a non-null input this is the mutable
     * ArrayList made in the constructor.
     */
    public List<MailboxProfile> getAccounts() {
        return mAccounts;
    }

    public FilterAccessor getFilters() {
        return mFilters;
    }
}

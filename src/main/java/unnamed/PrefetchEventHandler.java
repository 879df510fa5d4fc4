/*
 * Base of the handlers that turn one prefetcher sync event into a call on the prefetcher. A
 * handler holds the account, prefetcher and sync extras given by its caller. Subclasses implement
 * handle() and use getMailboxContext to find which mailbox the event belongs to. The static
 * helpers write and read the folder id in the same bundle, so the sender and the handler must use
 * them as a pair.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * Turns one prefetcher event that arrived as a sync request (see
 * {@link ru.pelraro.mailbox.content.impl.prefetch.PrefetcherStateListener}) into the prefetcher's
 * signal. The sync bundle carries the event's data; each handler writes and reads its own.
 */
public abstract class PrefetchEventHandler {

    private static final String EXTRA_FOLDER_ID = "prefetch_extra_folder_id";

    private final Account mAccount;
    private final Prefetcher mPrefetcher;
    private final Bundle mBundle;

    public PrefetchEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        mAccount = account;
        mPrefetcher = prefetcher;
        mBundle = bundle;
    }

    public static void putFolderId(Bundle bundle, long folderId) {
        bundle.putLong(EXTRA_FOLDER_ID, folderId);
    }

    protected static long getFolderId(Bundle bundle) {
        // A bundle without the id yields the inbox folder.
        return bundle.getLong(EXTRA_FOLDER_ID, MailBoxFolder.FOLDER_ID_INBOX);
    }

    /**
     * Sends the event's signal to the prefetcher.
     */
    public abstract void handle();

    protected Account getAccount() {
        return mAccount;
    }

    protected Prefetcher getPrefetcher() {
        return mPrefetcher;
    }

    protected Bundle getBundle() {
        return mBundle;
    }

    /**
     * The app's mailbox context when the event is for the current account, else a context of the
     * event's account; null when the account is not stored.
     */
    protected MailboxContext getMailboxContext() {
        CommonDataManager dataManager = mPrefetcher.getDataManager();
        MailboxContext current = dataManager.getMailboxContext();
        // Matches by comparing the account name with the current profile's login; with no current
        // profile, the database lookup below is used.
        if (current.getProfile() != null && mAccount.name.equals(current.getProfile().getLogin())) {
            return current;
        }
        MailboxProfile profile = dataManager.getAccountFromDB(mAccount.name);
        // A fresh context is built on each call for an account that is not current.
        return profile == null ? null : new BaseMailboxContext(profile);
    }
}

/*
 * Removes a mail profile and everything tied to it. It first blocks until the account manager's
 * removal future finishes. It then runs the inherited per-account data wipe, deletes the profile
 * row and the account's contacts, unregisters the account's push settings and clears its
 * attachments folder. The response carries whether the account removal succeeded. If external
 * storage is unavailable, the exception is returned inside the response instead of being thrown.
 */
package ru.pelraro.mailbox.cmd.database;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.ExternalStorageUnavailableException;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.push.SettingsUtil;

@ExecutionPool(pool = "DATABASE")
public class ClearProfileCommand extends ClearProfileDataCommand {

    private AccountManagerFuture<Boolean> accountFuture;

    /**
     * Blocks on the future. Cancellation, IO or authenticator failures are printed and reported as
     * false, so request never fails because of them.
     */
    private boolean awaitAccountRemoval() {
        try {
            return accountFuture.getResult();
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void deleteContacts() {
        getContext().getContentResolver().delete(Contact.CONTENT_URI, "account= ?", new String[]{getParams().getLogin()});
    }

    private void deleteProfile() throws SQLException {
        getDao(MailboxProfile.class).delete(getParams());
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        // The removal outcome is read before any cleanup. The database and file cleanup then runs
        // whatever the outcome is, and the flag is passed into both possible responses.
        final boolean accountRemoved = awaitAccountRemoval();
        super.request(dao);
        deleteProfile();
        deleteContacts();
        SettingsUtil.unregisterAccount(getContext(), getParams());

        // By this point all database rows, contacts and push settings are already gone. A storage
        // failure only adds the exception to the response.
        try {
            AttachmentHelper.clearAttachmentsFolder(getContext(), getParams().getLogin());
        } catch (ExternalStorageUnavailableException e) {
            return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(null, 0, null, accountRemoved, e);
        }

        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(accountRemoved);
    }

    /**
     * accountFuture is the account manager's removal of the profile's account, awaited by request.
     */
    protected ClearProfileCommand(Context context, MailboxProfile params, AccountManagerFuture<Boolean> accountFuture) {
        super(context, params);
        this.accountFuture = accountFuture;
    }

}

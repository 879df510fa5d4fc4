/*
 * Selects, among the newest 20 messages of the profile login's account, those in the given folder
 * whose has_content is false.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class SelectMailsWithoutContentInFolderFromDb extends SelectMailHeadersCmd {

    private final long folderId;

    public SelectMailsWithoutContentInFolderFromDb(Context context, MailboxContext mailboxContext, long folderId) {
        super(context, new SelectMailHeadersParams(mailboxContext.getProfile().getLogin(), 20L));
        this.folderId = folderId;
    }

    /**
     * Both conditions are applied only after the base class has already picked the 20 newest rows,
     * so fewer than 20 can come back.
     */
    @Override
    protected void applyFilter(Where<MailMessage, Integer> in) throws SQLException {
        in.eq("has_content", false).and().eq("mFolder", folderId);
    }
}

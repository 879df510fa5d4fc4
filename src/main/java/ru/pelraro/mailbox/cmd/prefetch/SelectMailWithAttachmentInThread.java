/*
 * Narrows the thread query of SelectMessagesInThreadDbCmd to messages whose has_attach is true.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.content.MailMessage;

public class SelectMailWithAttachmentInThread extends SelectMessagesInThreadDbCmd {

    public SelectMailWithAttachmentInThread(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected void addThreadFilter(Where<MailMessage, String> where) throws SQLException {
        // The parent's filter is built first so the added condition is ANDed onto it.
        super.addThreadFilter(where);
        where.and().eq("has_attach", Boolean.TRUE);
    }
}

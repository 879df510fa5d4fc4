/*
 * Narrows the thread query of SelectMessagesInThreadDbCmd to messages whose has_content is false,
 * by adding that condition after the parent's filter.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.content.MailMessage;

public class SelectBodylessMailsInThread extends SelectMessagesInThreadDbCmd {

    public SelectBodylessMailsInThread(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected void addThreadFilter(Where<MailMessage, String> where) throws SQLException {
        // The parent's conditions must be added before and(), so this extra test is joined onto a
        // complete clause.
        super.addThreadFilter(where);
        where.and().eq("has_content", false);
    }
}

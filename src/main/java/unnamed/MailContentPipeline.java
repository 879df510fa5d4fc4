/*
 * Copies into a stored header what only the loaded content has, through
 * MailMessageUpdater.fillGaps, and writes the header with the DAO only when something changed.
 * Because fillGaps is used instead of the full apply, the header's read, flag, reply and forward
 * states are left alone.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Runs a content read from the database through to its message header: the header gets the
 * attachment mark and a missing snippet, and is written back when it changed. The read and flag
 * states stay the header's own, since local changes are made there.
 */
public class MailContentPipeline {

    private final Dao<MailMessage, ?> mDao;
    private final MailMessageContent mContent;
    private final Configuration mConfiguration;

    public MailContentPipeline(Dao<MailMessage, ?> dao, MailMessageContent content, Configuration configuration) {
        mDao = dao;
        mContent = content;
        mConfiguration = configuration;
    }

    /**
     * SQLException from the update goes to the caller; an unchanged header causes no write.
     */
    public void apply(MailMessage message) throws SQLException {
        if (MailMessageUpdater.fillGaps(mContent, message)) {
            mDao.update(message);
        }
    }
}

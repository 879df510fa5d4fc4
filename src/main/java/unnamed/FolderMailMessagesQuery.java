/*
 * Restricts a MailMessageMergerDelegate to one folder. The constructor passes the four DAOs and
 * the account name up unchanged and keeps the folder id, and getBaseFilter turns that id into the
 * starting WHERE clause for message queries.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

class FolderMailMessagesQuery extends MailMessageMergerDelegate {
    private long folderId;
    public FolderMailMessagesQuery(
            Dao<MailMessage, Integer> mailMessageDao,
            Dao<MailMessageContent, Integer> mailMessageContentDao,
            Dao<MailThreadRepresentation, Integer> mailThreadRepresentationDao,
            Dao<MailThread, Integer> mailThreadDao,
            String accountName,
            Long contextFolderId) {

        super(mailMessageDao,
                mailMessageContentDao,
                mailThreadRepresentationDao,
                mailThreadDao,
                accountName);
        // The Long is unboxed here, so a null contextFolderId throws NullPointerException at
        // construction.
        folderId = contextFolderId;
    }

    @Override
    @NotNull
    public Where<MailMessage, Integer> getBaseFilter() throws SQLException {
        // Each call builds a fresh where clause from the message DAO, so callers may add
        // conditions without affecting other calls.
        Where<MailMessage, Integer> where = getDao().queryBuilder().where();
        where.eq("mFolder", folderId);
        return where;
    }
}

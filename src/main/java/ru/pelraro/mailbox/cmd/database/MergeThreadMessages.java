/*
 * Merges the messages of one thread, identified by a String container id, using
 * ThreadMessagesMergeDelegate. The delegate limits the merge to stored messages with that thread
 * id outside the archive, drafts, spam and trash folders. When an incoming changed message carries
 * no visible content, it is filled from the stored copy before the base update runs. Only its own
 * thread id and folder id are kept.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

import unnamed.MailMessageMergerDelegate;

public class MergeThreadMessages extends MergeMailItems<String> {

    public MergeThreadMessages(Context context, MergeMailItemsParams<String> params) {
        super(context, params);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailMessage> createMergerDelegate(Dao<MailMessage, Integer> dao) {
        Dao<MailThreadRepresentation, Integer> thrReprDao = getDao(MailThreadRepresentation.class);
        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        return new ThreadMessagesMergeDelegate(
            dao, getContentDao(), thrReprDao, threadDao, getParams().getAccount(), getParams().getContainerId());
    }

    static class ThreadMessagesMergeDelegate extends MailMessageMergerDelegate {
        private String threadId;

        public ThreadMessagesMergeDelegate(Dao<MailMessage, Integer> messageDao, Dao<MailMessageContent, Integer>
            contentDao, Dao<MailThreadRepresentation, Integer> thrReprDao, Dao<MailThread, Integer> threadDao,
            String account, String threadId) {
            super(messageDao, contentDao, thrReprDao, threadDao, account);
            this.threadId = threadId;
        }

        @Override
        public void onElementChanged(Identifier newElement, Identifier oldElement, int index) {
            // Changed elements are routed through updateIfNotSkipped so the empty-content check
            // applies.
            updateIfNotSkipped((MailMessage) newElement, (MailMessage) oldElement, index);
        }

        @Override
        public void updateIfNotSkipped(MailMessage newElement, MailMessage oldElement, int index) {
            if (lacksContent(newElement)) {
                // Thread id and folder id are saved because mapFrom fills the element from
                // oldElement. Restoring them keeps the incoming values: a message arriving in
                // folder 7 stays in folder 7, while its other fields come from the stored copy.
                String savedId = newElement.getMailThreadId();
                long savedFolderId = newElement.getFolderId();
                newElement.mapFrom(oldElement, newElement);
                newElement.setMailThreadId(savedId);
                newElement.setFolderId(savedFolderId);
            }
            super.updateIfNotSkipped(newElement, oldElement, index);
        }

        /**
         * True only when subject and snippet are empty, priority is null or NORMAL, and both from
         * and to are null. A message with just a subject set counts as having content.
         */
        private boolean lacksContent(MailMessage element) {
            return TextUtils.isEmpty(element.getSubject()) && TextUtils.isEmpty(element.getSnippet())
                && (element.getPriority() == null || element.getPriority() == MailPriority.NORMAL)
                && element.getFrom() == null && element.getTo() == null;
        }

        @NotNull
        @Override
        public Where<MailMessage, Integer> getBaseFilter() throws SQLException {
            // Messages of this thread, except those in the listed folders
            Where<MailMessage, Integer> baseWhere = getDao().queryBuilder().where().eq("mail_thread_id",
                threadId);
            // Each ne call extends baseWhere itself, so the returned object carries all four
            // folder exclusions ANDed after the thread match.
            baseWhere.and().ne("mFolder", MailBoxFolder.FOLDER_ID_ARCHIVE).and().ne("mFolder", MailBoxFolder.FOLDER_ID_DRAFTS).and().ne("mFolder", MailBoxFolder.FOLDER_ID_SPAM).and()
                .ne("mFolder", MailBoxFolder.FOLDER_ID_TRASH);
            return baseWhere;
        }
    }
}

/*
 * Matches incoming attachment links against the links already held by a message content object,
 * copies the incoming data into each matched stored link, and writes that link back through the
 * DAO. syncLinks walks the incoming list and pairs each link with at most one stored link. It
 * collects the updated stored links and the summed update count into an AttachLinksResult, which
 * request turns into a CommonResponse. isSameLink matches by file id when both links have one, and
 * otherwise by full name plus size rounded up to whole kilobytes.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;

@LogConfig(logLevel = Level.D, logTag = "UpdateAttachLinksCommand")
public class UpdateAttachLinksCommand extends CommandStatusUtils<UpdateAttachLinksCommand.AttachLinksParams, AttachLink, Integer> {

    public UpdateAttachLinksCommand(Context context, AttachLinksParams params) {
        super(context, AttachLink.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AttachLink, Integer> request(Dao<AttachLink, Integer> dao) throws SQLException {
        AttachLinksResult result = syncLinks(dao);
        return new AsyncDbHandler.CommonResponse<AttachLink, Integer>(result.links, result.updatedCount, null);
    }

    private int updateLink(Dao<AttachLink, Integer> dao, AttachLink attachLink) throws SQLException {
        return dao.update(attachLink);
    }

    private AttachLinksResult syncLinks(Dao<AttachLink, Integer> dao) throws SQLException {
        List<AttachLink> result = new ArrayList<>();
        int updatedCount = 0;
        // Works on a copy so that removing matched entries never changes the list held by the
        // content. Each stored link can therefore be claimed by only one incoming link.
        List<AttachLink> contentAttachLinks = new ArrayList<>(getParams().content.getAttachLinksList());
        for (AttachLink link : getParams().links) {
            for (AttachLink otherLink : contentAttachLinks) {
                if (isSameLink(link, otherLink)) {
                    otherLink.updateAttachLink(link);
                    // The stored link, not the incoming one, is written and returned, so the
                    // result holds the database-backed objects.
                    updatedCount += updateLink(dao, otherLink);
                    result.add(otherLink);
                    // Removing from the list inside its for-each loop is only safe because the
                    // break follows at once; continuing the iteration after the removal would
                    // throw ConcurrentModificationException.
                    contentAttachLinks.remove(otherLink);
                    break;
                }
            }
        }
        return new AttachLinksResult(result, updatedCount);
    }

    boolean isSameLink(AttachLink link1, AttachLink link2) {
        // When either side lacks a file id, the match falls back to name and size.
        if (link1.getFileId() == null || link2.getFileId() == null) {
            // Sizes are compared in kilobytes rounded up. For example, 1500 bytes gives ceil(1.46)
            // = 2 and 2000 bytes gives ceil(1.95) = 2, so the two match, while 2100 bytes gives 3
            // and does not.
            return link1.getFullName().equals(link2.getFullName()) && Math.ceil(link1.getFileSizeInBytes() / 1024f) == Math.ceil(
                    link2.getFileSizeInBytes() / 1024f);
        } else {
            return link1.getFileId().equals(link2.getFileId());
        }
    }

    public static class AttachLinksParams {

        private final MailMessageContent content;
        private final List<AttachLink> links;

        public AttachLinksParams(MailMessageContent content, List<AttachLink> links) {
            this.content = content;
            this.links = links;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AttachLinksParams that = (AttachLinksParams) o;

            if (content != null ? !content.equals(that.content) : that.content != null) return false;
            return !(links != null ? !links.equals(that.links) : that.links != null);

        }

        @Override
        public int hashCode() {
            int result = content.hashCode();
            result = 31 * result + links.hashCode();
            return result;
        }
    }

    /**
     * Holds the updated stored links together with the sum of rows the DAO reported as updated.
     */
    static class AttachLinksResult {
        private final List<AttachLink> links;
        private final int updatedCount;

        public AttachLinksResult(List<AttachLink> links, int updatedCount) {
            this.links = links;
            this.updatedCount = updatedCount;
        }
    }
}

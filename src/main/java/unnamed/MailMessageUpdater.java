/*
 * Compares a header with its loaded content field by field, copies over what differs and reports
 * whether anything changed. fillGaps makes only one-way additions: an attachment mark and a
 * missing snippet. apply runs fillGaps first, then overwrites the four states from the content.
 * MailContentPipeline uses fillGaps alone.
 */
package unnamed;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Brings a stored message header in line with its freshly loaded content: the read, flag, reply
 * and forward states, the attachment mark and, where the header has none, the snippet. The
 * caller writes the header.
 */
public class MailMessageUpdater {

    /**
     * Maximum snippet length in chars; longer text is cut at this length, with nothing appended.
     */
    static final int SNIPPET_LENGTH = 200;

    private final Dao<MailMessage, Integer> mDao;
    private final MailMessageContent mContent;
    private final Object mSettings;

    public MailMessageUpdater(Dao<MailMessage, Integer> dao, MailMessageContent content, Object settings) {
        mDao = dao;
        mContent = content;
        mSettings = settings;
    }

    /**
     * @return whether any field of the header changed
     */
    public boolean update(MailMessage message) {
        // Uses the content given to the constructor.
        return apply(mContent, message);
    }

    static boolean apply(MailMessageContent content, MailMessage message) {
        // Gap filling runs first; its change flag is kept and then ORed with the state comparisons
        // below.
        boolean changed = fillGaps(content, message);
        // Each state is copied only when it differs, so changed is true only for a real change.
        if (message.isUnread() != content.isUnread()) {
            message.setUnread(content.isUnread());
            changed = true;
        }
        if (message.isFlagged() != content.isFlagged()) {
            message.setFlagged(content.isFlagged());
            changed = true;
        }
        if (message.isReplied() != content.isReplied()) {
            message.setReplied(content.isReplied());
            changed = true;
        }
        if (message.isForwarded() != content.isForwarded()) {
            message.setForwarded(content.isForwarded());
            changed = true;
        }
        return changed;
    }

    /**
     * Gives the header what only the content knows: the attachment mark and a missing snippet.
     */
    static boolean fillGaps(MailMessageContent content, MailMessage message) {
        boolean changed = false;
        // The mark is only ever set, never cleared: a header that has it keeps it even when the
        // content counts no attachments.
        if (content.getAttachCount() > 0 && !message.hasAttach()) {
            message.setHasAttaches(true);
            changed = true;
        }
        // A snippet already on the header is never replaced.
        if (TextUtils.isEmpty(message.getSnippet()) && !TextUtils.isEmpty(content.getBodyPlain())) {
            // Leading and trailing whitespace goes and each run of whitespace becomes one space,
            // so "  Hi\n\n  there " becomes "Hi there".
            String plain = content.getBodyPlain().trim().replaceAll("\\s+", " ");
            // A 250-char body yields its first 200 chars; one of 120 chars is kept whole.
            message.setSnippet(plain.length() > SNIPPET_LENGTH ? plain.substring(0, SNIPPET_LENGTH) : plain);
            changed = true;
        }
        return changed;
    }
}

/*
 * Loads one page of message summaries from a folder on the IMAP server, together with fresh
 * message and unread counts for that folder. Folders that cannot hold messages, or that are empty,
 * give an empty list without being opened. Otherwise the folder is opened read-only and a window
 * of whole 500-message pages, taken from the end of the folder, is fetched. Dates are fetched,
 * UIDs are fetched only where received dates tie, the window is sorted, and the requested slice is
 * cut out and converted by the inherited fetchMessages.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.MessageDateAndUidComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.LogConfig;

import unnamed.Range;

@LogConfig(logTag = "ImapLoadMessagesCommand")
public class ImapLoadMessagesCommand extends BaseMessagesFetchCommand {

    public static class LoadParams {

        private final MailBoxFolder folder;
        private final Range range;

        public LoadParams(MailBoxFolder folder, Range range) {
            this.folder = folder;
            this.range = range;
        }

        public MailBoxFolder getFolder() {
            return folder;
        }

        public Range getRange() {
            return range;
        }

        @Override
        public String toString() {
            // Prints only the range; the folder is left out.
            return "Params{" +
                    "mSelectRange=" + range +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LoadParams params = (LoadParams) o;

            return folder.equals(params.folder) && range.equals(params.range);

        }

        @Override
        public int hashCode() {
            int result = folder.hashCode();
            result = 31 * result + range.hashCode();
            return result;
        }
    }

    public static class LoadResult {

        private final MailBoxFolder folder;
        private final List<MailMessage> messages;

        public LoadResult(MailBoxFolder folder, List<MailMessage> messages) {
            this.folder = folder;
            this.messages = messages;
        }

        public MailBoxFolder getFolder() {
            return folder;
        }

        public List<MailMessage> getMessages() {
            return messages;
        }
    }

    public ImapLoadMessagesCommand(LoadParams params, IMAPStore store) {
        super(params, store);
    }

    @Override
    protected Object executeWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return loadMessages(store);
    }

    protected LoadResult loadMessages(IMAPStore store) throws MessagingException, CancelledException {
        final String summary = "Processing request for messages range %d:%d in folder %s";
        String.format(summary, ((LoadParams) getParams()).getRange().getOffset(), ((LoadParams) getParams()).getRange().getLast(),
                ((LoadParams) getParams()).getFolder().getFullName());

        Folder remoteFolder = store.getFolder(((LoadParams) getParams()).getFolder().getFullName());
        if ((remoteFolder.getType() & Folder.HOLDS_MESSAGES) == 0 || remoteFolder.getMessageCount() <= 0) {
            // The early return hands back the folder from the params unchanged, with no refreshed
            // counts.
            return new LoadResult(((LoadParams) getParams()).folder, Collections.<MailMessage>emptyList());
        }

        try {
            // Counts are read before open(), so the returned folder carries the server's counts
            // even though the params folder is only copied.
            MailBoxFolder loadedFolder = buildFolderInfo(remoteFolder);
            remoteFolder.open(Folder.READ_ONLY);

            Message[] messages = fetchRange(remoteFolder, ((LoadParams) getParams()).getRange());
            // Checked after the network fetch and before conversion, so a cancel that arrives
            // during the fetch skips the conversion step.
            checkCancelled();
            List<MailMessage> mails = fetchMessages(remoteFolder, ((LoadParams) getParams()).folder, messages);

            return new LoadResult(loadedFolder, mails);
        } finally {
            closeFolder(remoteFolder);
        }
    }

    private MailBoxFolder buildFolderInfo(Folder remoteFolder) throws MessagingException {
        MailBoxFolder f = new MailBoxFolder();
        MailBoxFolder.map(((LoadParams) getParams()).folder, f);
        f.setMessagesCount(remoteFolder.getMessageCount());
        f.setUnreadMessagesCount(remoteFolder.getUnreadMessageCount());
        return f;
    }

    private Message[] fetchRange(Folder remoteFolder, Range requested) throws MessagingException {
        Range all = Range.ofOffsetAndLength(0, remoteFolder.getMessageCount());
        // Clipping to the folder keeps the later copy inside the fetched window when the request
        // reaches past the last message.
        requested = requested.intersect(all);

        int pageSize = 500;
        // The window covers whole pages up to the requested last index. It is clipped to the
        // folder, moved to 1-based numbering, and then shifted so its last position lands on the
        // message count. Example: with 1200 messages and a request ending at index 49, pages is 1,
        // and the window becomes messages 701 to 1200.
        int pages = requested.getLast() / pageSize + 1;
        Range resolvedRange = Range.ofOffsetAndLength(0, pages * pageSize)
                .intersect(all)
                .shift(1); // IMAP starts with 1

        resolvedRange = resolvedRange.shift(all.getLength() - resolvedRange.getLast());

        long ts = System.currentTimeMillis();

        Message[] imapMessages = remoteFolder.getMessages(resolvedRange.getOffset(), resolvedRange.getLast());
        fetchInternalDate(remoteFolder, imapMessages);
        // Only messages whose received date matches another message's need a UID to be put in
        // order, so the UID fetch is limited to them.
        fetchUid(remoteFolder, filterDuplicateReceived(imapMessages));

        Arrays.sort(imapMessages, new MessageDateAndUidComparator());

        Message[] response = new Message[requested.getLength()];
        // The requested offset and length index into the sorted window, which is why the window is
        // rounded up to whole pages that cover the requested last index.
        System.arraycopy(imapMessages, requested.getOffset(), response, 0, response.length);

        long totalMs = (System.currentTimeMillis() - ts);
        float singleMs = totalMs / (float) imapMessages.length;
        String.format("Time table fetch took %dms. Approx. %sms per item. %d items fetched.", totalMs, singleMs, imapMessages.length);

        return response;
    }

    private Message[] filterDuplicateReceived(Message[] imapMessages) throws MessagingException {
        // A date seen a second time goes into duplicates. A null received date is handled like any
        // other value by the HashSet.
        Set<Date> received = new HashSet<>();
        Set<Date> duplicates = new HashSet<>();

        for (Message message : imapMessages) {
            Date date = message.getReceivedDate();
            if (received.contains(date)) {
                duplicates.add(date);
            } else {
                received.add(date);
            }
        }

        List<Message> messages = new ArrayList<>(duplicates.size() * 2);
        for (Message message : imapMessages) {
            // Every message that shares a date is kept, including the first one seen, which was
            // not itself added to duplicates.
            if (duplicates.contains(message.getReceivedDate())) {
                messages.add(message);
            }
        }

        return messages.toArray(new Message[messages.size()]);
    }


}

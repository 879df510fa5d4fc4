/*
 * Loads one page of full messages from a key list produced by an earlier search. searchByIds cuts
 * the page out of all the keys and groups the page's keys by folder. It opens each folder
 * read-only once, resolves the keys to messages by their message numbers and fetches them. It then
 * puts the messages back in the page's original order. The result carries the page plus the size
 * of the whole key list, so callers can compute page counts.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.Range;
import unnamed.MessageFolderKey;

public class ImapSearchCommand extends BaseMessagesFetchCommand<ImapSearchCommand.PagedSearchParams, ImapSearchCommand.SearchResult> {

    @Override
    protected SearchResult executeWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return searchByIds(store);
    }

    public ImapSearchCommand(IMAPStore store, PagedSearchParams params) {
        super(params, store);
    }

    protected SearchResult searchByIds(IMAPStore store) throws MessagingException, IOException, CancelledException {
        final List<MessageFolderKey> allIds = getParams().ids;

        // page 1 passes block 0 to Range.ofBlock; for example, page 3 with pageSize 20 asks for
        // block 2 of size 20.
        final List<MessageFolderKey> pageIds = applyPage(allIds);
        final Map<MessageFolderKey, MailMessage> idMessageMap = new HashMap<MessageFolderKey, MailMessage>();
        // Each folder is opened once per page rather than once per key, and cancellation is
        // checked between folders.
        for (Map.Entry<MailBoxFolder, List<MessageFolderKey>> folderListEntry : groupByFolder(pageIds).entrySet()) {
            checkCancelled();
            final List<MailMessage> folderMessages = fetchFolderMessages(store, folderListEntry.getKey(), folderListEntry.getValue());
            // Pairs keys and messages by index, which relies on fetchMessages returning one
            // message per key, in the order of the keys.
            for (int i = 0; i < folderListEntry.getValue().size(); i++) {
                idMessageMap.put(folderListEntry.getValue().get(i), folderMessages.get(i));
            }
        }
        final List<MailMessage> resultMessages = new ArrayList<MailMessage>(idMessageMap.size());
        // Grouping through a HashMap loses the page order, so the messages are collected again by
        // walking pageIds. A key listed twice maps to one message and appears twice.
        for (MessageFolderKey key : pageIds) {
            resultMessages.add(idMessageMap.get(key));
        }

        // The total is the size of all keys, not of the page; for example, 45 keys with pageSize
        // 20 report 45 on every page.
        return new SearchResult(resultMessages, allIds.size());
    }

    private List<MessageFolderKey> applyPage(List<MessageFolderKey> ids) {
        final Range range = Range.ofBlock(getParams().page - 1, getParams().pageSize);
        return range.subList(ids);
    }

    private Map<MailBoxFolder, List<MessageFolderKey>> groupByFolder(List<MessageFolderKey> pageIds) {
        final Map<MailBoxFolder, List<MessageFolderKey>> folderIdsMap = new HashMap<MailBoxFolder, List<MessageFolderKey>>();
        for (MessageFolderKey key : pageIds) {
            final MailBoxFolder folder = key.getFolder();
            List<MessageFolderKey> folderKeys = folderIdsMap.get(folder);
            if (folderKeys == null) {
                folderKeys = new ArrayList<MessageFolderKey>();
                folderIdsMap.put(folder, folderKeys);
            }
            folderKeys.add(key);
        }
        return folderIdsMap;
    }

    private List<MailMessage> fetchFolderMessages(IMAPStore store, MailBoxFolder folder,
                                                  List<MessageFolderKey> folderKeys) throws MessagingException {
        final Folder aFolder = store.getFolder(folder.getFullName());
        try {
            aFolder.open(Folder.READ_ONLY);
            final Message[] messages = resolveMessages(aFolder, folderKeys);
            return fetchMessages(aFolder, folder, messages);
        } finally {
            closeFolder(aFolder);
        }
    }

    /**
     * Keys carry message sequence numbers, not UIDs, so they must still point at the same messages
     * as when the search ran.
     */
    private Message[] resolveMessages(Folder aFolder, List<MessageFolderKey> folderKeys) throws MessagingException {
        final Message[] messages = new Message[folderKeys.size()];
        for (int i = 0; i < folderKeys.size(); i++) {
            messages[i] = aFolder.getMessage(folderKeys.get(i).getMessageNumber());
        }
        return messages;
    }

    public static class SearchResult {
        private final List<MailMessage> messages;
        private final int totalCount;

        public SearchResult(List<MailMessage> messages, int totalCount) {
            this.messages = messages;
            this.totalCount = totalCount;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public List<MailMessage> getMessages() {
            return messages;
        }
    }

    /**
     * page and pageSize feed applyPage; equality compares both and the key list.
     */
    public static class PagedSearchParams {
        private final int page;
        private final int pageSize;
        private final List<MessageFolderKey> ids;

        public PagedSearchParams(int page, int pageSize, List<MessageFolderKey> ids) {
            this.page = page;
            this.pageSize = pageSize;
            this.ids = ids;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PagedSearchParams that = (PagedSearchParams) o;

            return page == that.page && pageSize == that.pageSize && ids.equals(that.ids);
        }

        @Override
        public int hashCode() {
            int result = page;
            result = 31 * result + pageSize;
            result = 31 * result + ids.hashCode();
            return result;
        }
    }
}

/*
 * Runs one IMAP search term across a list of folders and returns a sorted list of keys, each
 * pairing a hit with its folder. ImapSearchCommand's PagedSearchParams takes this same key type.
 * searchFolder opens each folder read-only, searches it, fetches UID and date and closes it again.
 * searchAllFolders checks for cancellation before each folder and sorts the combined list by the
 * keys' natural order.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

import ru.pelraro.mailbox.content.MailBoxFolder;

import unnamed.MessageFolderKey;

public class ImapPreSearchCommand extends BaseMessagesFetchCommand<ImapPreSearchCommand.SearchParams, List<MessageFolderKey>> {

    @Override
    protected List<MessageFolderKey> executeWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return searchAllFolders(store);
    }

    public ImapPreSearchCommand(SearchParams searchParams, IMAPStore store) {
        super(searchParams, store);
    }

    protected List<MessageFolderKey> searchAllFolders(IMAPStore store) throws MessagingException, IOException, CancelledException {
        List<MessageFolderKey> results = new ArrayList<MessageFolderKey>();
        // Cancellation is checked between folders, so a cancel takes effect no later than after
        // the current folder's search.
        for (MailBoxFolder folder : getParams().folders) {
            checkCancelled();
            Collection<MessageFolderKey> folderResults = searchFolder(store, folder, getParams().term);
            results.addAll(folderResults);
        }
        Collections.sort(results);
        return results;
    }

    private Collection<MessageFolderKey> searchFolder(IMAPStore store, MailBoxFolder mailBoxFolder,
                                                      SearchTerm term) throws MessagingException {
        IMAPFolder folder = (IMAPFolder) store.getFolder(mailBoxFolder.getFullName());
        List<MessageFolderKey> result;
        // Folders with the \Noselect attribute cannot be opened, so they contribute no results
        // instead of failing the whole search.
        if (Arrays.asList(folder.getAttributes()).contains("\\Noselect")) {
            result = Collections.emptyList();
        } else {
            try {
                folder.open(Folder.READ_ONLY);
                Message[] messages = folder.search(term);
                // UID and date are fetched for the hits before a key is built from each message.
                fetchUidAndDate(folder, messages);
                result = new ArrayList<MessageFolderKey>();
                for (Message message : messages) {
                    result.add(new MessageFolderKey(mailBoxFolder, message));
                }
            } finally {
                closeFolder(folder);
            }
        }

        return result;
    }

    /**
     * Holds the term and the folder list as given, without copying; equality compares both.
     */
    public static class SearchParams {

        private final SearchTerm term;
        private final List<MailBoxFolder> folders;

        public SearchParams(SearchTerm term, List<MailBoxFolder> folders) {
            this.term = term;
            this.folders = folders;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SearchParams that = (SearchParams) o;

            return term.equals(that.term) && folders.equals(that.folders);
        }

        @Override
        public int hashCode() {
            int result = term.hashCode();
            result = 31 * result + folders.hashCode();
            return result;
        }
    }
}

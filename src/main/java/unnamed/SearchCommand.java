/*
 * Runs as a chain of sub-commands whose results are inspected in onExecuteCommand. Loading the
 * account's folders fills the folders list. Connecting to the store turns the MailboxSearch into
 * one javax.mail SearchTerm through SearchTermBuilder and queues a pre-search over those folders.
 * The pre-search's message keys then feed a paged search, whose outcome becomes the group's
 * result. A failed folder load ends the group with an ERROR status; the later steps go on only
 * after OK results.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.HeaderTerm;
import javax.mail.search.NotTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.imap.ImapPreSearchCommand;
import ru.pelraro.mailbox.cmd.imap.ImapSearchCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Searches the account's folders on the IMAP server: the matching messages of every searched
 * folder are found and ordered first, then one page of them is fetched. The result is a
 * SearchResultChunk with the page's messages and the count of all matches.
 */
class SearchCommand extends ImapCommandGroup {

    private final int page;
    private final int pageSize;
    private final MailboxSearch search;
    /**
     * Filled by selectFolders from the folder load and handed to the pre-search in
     * onStoreConnected; empty when no folder qualifies.
     */
    private final List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>();

    public SearchCommand(Context context, MailboxContext mailboxContext, int page, int pageSize, MailboxSearch search) {
        super(context, mailboxContext);
        this.page = page;
        this.pageSize = pageSize;
        this.search = search;
        // Queued at the front because the pre-search queued in onStoreConnected searches only the
        // folders this load selects.
        addCommandAtFront(new LoadFolders(context, getLogin()));
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        // The base class runs the command first; the branches below then react to its result by
        // queueing the next step or setting the final status.
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof LoadFolders) {
            AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> response = (AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>) result;
            // A null response counts as a failure too; the ERROR status then carries the null
            // response.
            if (response == null || response.isFailed()) {
                finishWithStatus(new CommandStatus.ERROR<>(response));
            } else {
                selectFolders(response.getList());
            }
        } else if (cmd instanceof ImapPreSearchCommand && result instanceof CommandStatus.OK) {
            // The pre-search yields the keys of all matches across the folders; only these keys go
            // on, and page and pageSize decide which slice of them is fetched.
            List<MessageFolderKey> ids = ((CommandStatus<List<MessageFolderKey>>) result).getData();
            addCommand(new ImapSearchCommand(getStore(), new ImapSearchCommand.PagedSearchParams(page, pageSize, ids)));
        } else if (cmd instanceof ImapSearchCommand && result instanceof CommandStatus.OK) {
            ImapSearchCommand.SearchResult searchResult = ((CommandStatus<ImapSearchCommand.SearchResult>) result).getData();
            // The chunk holds the page's messages, the count of all matches and the search itself.
            // A non-OK status from either search queues nothing more and sets no result here.
            setResult(new CommandStatus.OK<SearchResultChunk>(
                    new SearchResultChunk(searchResult.getMessages(), searchResult.getTotalCount(), search)));
        }
        return result;
    }

    /**
     * The folder the search names, if any; otherwise every folder on the server except spam,
     * trash and all mail, as in the local search.
     */
    private void selectFolders(List<MailBoxFolder> accountFolders) {
        MailBoxFolder searchFolder = search.getMailBoxFolder();
        for (MailBoxFolder folder : accountFolders) {
            // Skipped whether or not a folder was named, so a named virtual folder leaves the list
            // empty.
            if (folder.getFullName() == null || MailBoxFolder.isVirtual(folder)) {
                continue;
            }
            long id = folder.getId();
            // With a named folder only its own id passes; for example, id 5 keeps just folder 5.
            // Otherwise every id passes except the spam, trash and archive constants.
            if (searchFolder != null ? id == searchFolder.getId().longValue()
                    : id != MailBoxFolder.FOLDER_ID_SPAM && id != MailBoxFolder.FOLDER_ID_TRASH && id != MailBoxFolder.FOLDER_ID_ARCHIVE) {
                folders.add(folder);
            }
        }
    }

    @Override
    protected void onStoreConnected(IMAPStore store) {
        super.onStoreConnected(store);
        // Built fresh on each connection; getTerm stays null unless visitEnd ran while the search
        // was visited.
        SearchTerm term = search.acceptVisitor(new SearchTermBuilder()).getTerm();
        addCommand(new ImapPreSearchCommand(new ImapPreSearchCommand.SearchParams(term, folders), store));
    }

    /**
     * Turns a mailbox search into an IMAP search term: every criterion that is set must match; the
     * free text matches sender, recipients, subject or body.
     */
    static class SearchTermBuilder implements MailboxSearch.SearchVisitor {

        private final List<SearchTerm> terms = new ArrayList<SearchTerm>();
        /**
         * The combined term, set only by visitEnd; until then the pieces collect in terms.
         */
        private SearchTerm term;

        @Override
        public void visitSearchText(String searchText) {
            // The free text matches when sender, To recipients, subject or body contains it; Cc
            // and Bcc are not searched.
            terms.add(new OrTerm(new SearchTerm[]{
                    new FromStringTerm(searchText),
                    new RecipientStringTerm(Message.RecipientType.TO, searchText),
                    new SubjectTerm(searchText),
                    new BodyTerm(searchText)}));
        }

        @Override
        public void visitFrom(String from) {
            terms.add(new FromStringTerm(from));
        }

        @Override
        public void visitTo(String to) {
            terms.add(new RecipientStringTerm(Message.RecipientType.TO, to));
        }

        @Override
        public void visitSubject(String subject) {
            terms.add(new SubjectTerm(subject));
        }

        @Override
        public void visitFlagged() {
            terms.add(new FlagTerm(new Flags(Flags.Flag.FLAGGED), true));
        }

        @Override
        public void visitUnread() {
            // Unread means the SEEN flag is not set.
            terms.add(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
        }

        @Override
        public void visitWithAttachments() {
            // A message counts as having attachments when its Content-Type header contains
            // multipart/mixed, so a header that carries a boundary parameter still matches.
            terms.add(new HeaderTerm("Content-Type", "multipart/mixed"));
        }

        @Override
        public void visitFolder(MailBoxFolder folder) {
            // the folder limits which folders are searched, not the term
        }

        @Override
        public void visitDateRange(MailboxSearch.SearchBeginDate begin, MailboxSearch.SearchEndDate end) {
            // the end day is included: the upper bound is the start of the next day
            Calendar calendar = Calendar.getInstance();
            // Calendar.add rolls over months and years; for example, an end date of 31 January
            // becomes 1 February, so LT 1 February keeps all of 31 January.
            calendar.setTime(end.getDate());
            calendar.add(Calendar.DATE, 1);
            Date nextDay = calendar.getTime();
            terms.add(new ReceivedDateTerm(ComparisonTerm.GE, begin.getDate()));
            terms.add(new ReceivedDateTerm(ComparisonTerm.LT, nextDay));
        }

        @Override
        public void visitEnd() {
            if (terms.isEmpty()) {
                // With no criteria, the term matches every message not flagged as deleted, so an
                // empty search lists the folder instead of having no term.
                term = new NotTerm(new FlagTerm(new Flags(Flags.Flag.DELETED), true));
            } else if (terms.size() == 1) {
                term = terms.get(0);
            } else {
                // Two or more criteria are joined with AND, so each must match; a single criterion
                // is used as it is.
                term = new AndTerm(terms.toArray(new SearchTerm[terms.size()]));
            }
        }

        public SearchTerm getTerm() {
            return term;
        }
    }
}

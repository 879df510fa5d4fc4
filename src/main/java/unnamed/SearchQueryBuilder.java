/*
 * Turns a mailbox search description into an index query. Each visit method adds conditions to one
 * shared IndexQuery.Builder, which getQueryBuilder returns. Free-text tokens are OR-ed across
 * sender, recipient, subject, snippet and body, while field-specific tokens, flags, folder and
 * date range are AND-ed. visitEnd adds the account restriction and excludes the spam, trash and
 * archive folders. Text is lowercased and split on whitespace. A part that contains an email
 * address keeps just the address, and other parts are normalized and split again.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;

public class SearchQueryBuilder implements MailboxSearch.SearchVisitor {

    private static Pattern WHITESPACE_PATTERN = Pattern.compile("[\\s]");
    /**
     * A simple address shape: a local part, "@", a domain label, a dot, and the remainder.
     */
    private static Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+");

    private final String account;
    private final IndexQuery.Builder queryBuilder = new IndexQuery.Builder();

    public SearchQueryBuilder(String account) {
        this.account = account;
    }

    @Override
    public void visitSearchText(String query) {
        // Each token adds five OR conditions, so "hi you" adds ten OR terms to the builder.
        for (String token : tokenize(query)) {
            queryBuilder
                    .or(CacheIndexField.FROM, token)
                    .or(CacheIndexField.TO, token)
                    .or(CacheIndexField.SUBJECT, token)
                    .or(CacheIndexField.SNIPPET, token)
                    .or(CacheIndexField.BODY, token);
        }
    }

    @Override
    public void visitFrom(String from) {
        for (String token : tokenize(from)) {
            queryBuilder.and(CacheIndexField.FROM, token);
        }
    }

    @Override
    public void visitTo(String to) {
        for (String token : tokenize(to)) {
            queryBuilder.and(CacheIndexField.TO, token);
        }
    }

    @Override
    public void visitSubject(String subject) {
        for (String token : tokenize(subject)) {
            queryBuilder.and(CacheIndexField.SUBJECT, token);
        }
    }

    @Override
    public void visitFlagged() {
        queryBuilder.and(CacheIndexField.IS_MARKED, true);
    }

    @Override
    public void visitUnread() {
        queryBuilder.and(CacheIndexField.IS_NEW, true);
    }

    @Override
    public void visitWithAttachments() {
        queryBuilder.and(CacheIndexField.HAS_ATTACH, true);
    }

    @Override
    public void visitFolder(MailBoxFolder folder) {
        queryBuilder.and(CacheIndexField.FOLDER, folder.getId());
    }

    @Override
    public void visitEnd() {
        // restrict to the account and leave out these special folder ids
        queryBuilder
                .and(CacheIndexField.ACCOUNT, account)
                .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_SPAM)
                .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_TRASH)
                .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_ARCHIVE);
    }

    public IndexQuery.Builder getQueryBuilder() {
        return queryBuilder;
    }

    @Override
    public void visitDateRange(MailboxSearch.SearchBeginDate beginDate, MailboxSearch.SearchEndDate endDate) {
        // the end date is included in the search by moving the upper bound to the start of the next day
        Date endDateValue = endDate.getDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDateValue);
        // Example: an end date of day 5 at 14:00 becomes day 6 at 14:00. The time of day is kept,
        // not reset.
        calendar.add(Calendar.DATE, 1);
        Date newEndDate = calendar.getTime();
        queryBuilder.andBetween(CacheIndexField.DATE, beginDate.getDate(), newEndDate);
    }

    private List<String> tokenize(String str) {
        List<String> tokens = new ArrayList<>();
        String[] parts = WHITESPACE_PATTERN.split(str.toLowerCase());
        for (int i=0; i<parts.length; i++) {
            Matcher emailMatcher = EMAIL_PATTERN.matcher(parts[i]);
            if (emailMatcher.find()) {
                tokens.add(emailMatcher.group());
            } else {
                // A part without an address goes through SearchLocalCommand.normalizeQuery, and
                // the normalized output is split on whitespace again.
                String queryNormalized = SearchLocalCommand.normalizeQuery(parts[i]);
                String[] innerParts = WHITESPACE_PATTERN.split(queryNormalized);
                for (int j = 0; j<innerParts.length; j++) {
                    tokens.add(innerParts[j]);
                }
            }
        }
        return tokens;
    }
}

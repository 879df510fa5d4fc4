/*
 * Translates a mailbox search, visited term by term, into an ORMLite WHERE clause over stored
 * messages. Each visit method wraps its criterion in a small term object whose apply() leaves one
 * clause on the shared Where, and addTerm counts the ones that succeed. visitEnd must come last,
 * because it joins the counted clauses with AND. An SQLException from a term is held rather than
 * thrown, and getWhere() and getQueryBuilder() rethrow it, so callers see the failure only when
 * they fetch the result.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

public class MailSearchQueryBuilder implements MailboxSearch.SearchVisitor {

    /**
     * Matches one whitespace character, so each space, tab or newline is a split point.
     */
    private static Pattern WHITESPACE_PATTERN = Pattern.compile("[\\s]");

    private final QueryBuilder<MailMessage, Integer> queryBuilder;
    private final Where<MailMessage, Integer> where;
    /**
     * Holds the error from the latest failing term; a later failure replaces an earlier one.
     */
    private SQLException queryError;
    /**
     * Number of clauses that visitEnd must join.
     */
    private int termCount;

    public MailSearchQueryBuilder(Dao<MailMessage, Integer> messageDao) {
        this.queryBuilder = messageDao.queryBuilder();
        this.where = queryBuilder.where();
    }

    @Override
    public void visitSearchText(String searchText) {
        addTerm(new FullTextTerm(searchText));
    }

    @Override
    public void visitFrom(String value) {
        addTerm(new FieldLikeTerm("from_full_index", value));
    }

    @Override
    public void visitTo(String value) {
        addTerm(new FieldLikeTerm("to_full_index", value));
    }

    @Override
    public void visitSubject(String value) {
        addTerm(new FieldLikeTerm("theme_index", value));
    }

    @Override
    public void visitFlagged() {
        addTerm(new FieldEqualsTerm("is_flagged", true));
    }

    @Override
    public void visitUnread() {
        addTerm(new FieldEqualsTerm("is_new", true));
    }

    @Override
    public void visitWithAttachments() {
        addTerm(new FieldEqualsTerm("has_attach", true));
    }

    @Override
    public void visitFolder(MailBoxFolder folder) {
        addTerm(new FieldEqualsTerm("mFolder", folder.getId()));
    }

    @Override
    public void visitDateRange(MailboxSearch.SearchBeginDate beginDate, MailboxSearch.SearchEndDate endDate) {
        addTerm(new DateRangeTerm(beginDate, endDate));
    }

    @Override
    public void visitEnd() {
        // With three terms, and(3) joins the last three clauses into one. raw("0") is a constant
        // false condition, so a search with no terms returns no rows instead of every message.
        if (termCount > 0) {
            where.and(termCount);
        } else {
            where.raw("0");
        }
    }

    private void addTerm(SearchTerm2 searchTerm) {
        try {
            searchTerm.apply();
            // The count rises only after apply() succeeds, so a failed term does not raise the
            // count passed to and().
            termCount++;
        } catch (SQLException e) {
            queryError = e;
        }
    }

    /**
     * Requires every token of the value to appear as a whole space-delimited word in the field.
     * For "john smith" against "mr john smith", each token matches one of its four patterns, so
     * the joined clause passes.
     */
    private Where<MailMessage, Integer> addTokenLikeClauses(Where<MailMessage, Integer> where, String paramField, String token) throws SQLException {
        String processedToken = SearchLocalCommand.normalizeQuery(token);
        String[] tokens = WHITESPACE_PATTERN.split(processedToken);
        Where<MailMessage, Integer> lastWhere;
        for (int i = 0; i < tokens.length; i++) {
            // In ORMLite, or() without arguments joins the clause before it with the one after it.
            // The four LIKE patterns (middle, end, start, whole value) therefore collapse into one
            // clause per token.
            lastWhere = where.like(paramField, "% " + tokens[i] + " %");
            lastWhere.or().like(paramField, "% " + tokens[i]);
            lastWhere.or().like(paramField, tokens[i] + " %");
            lastWhere.or().like(paramField, tokens[i]);
        }
        where.and(tokens.length);
        return where;
    }

    public Where<MailMessage, Integer> getWhere() throws SQLException {
        throwIfFailed();
        return where;
    }

    public QueryBuilder<MailMessage, Integer> getQueryBuilder() throws SQLException {
        throwIfFailed();
        return queryBuilder;
    }

    private void throwIfFailed() throws SQLException {
        if (queryError != null) {
            throw queryError;
        }
    }

    interface SearchTerm2 {

        void apply() throws SQLException;
    }

    class FieldEqualsTerm implements SearchTerm2 {

        private final String field;
        private final Object value;

        private FieldEqualsTerm(String field, Object value) {
            this.field = field;
            this.value = value;
        }

        @Override
        public void apply() throws SQLException {
            where.eq(field, value);
        }
    }

    class FieldLikeTerm implements SearchTerm2 {

        private final String field;
        private final String value;

        private FieldLikeTerm(String field, String value) {
            this.field = field;
            this.value = value;
        }

        @Override
        public void apply() throws SQLException {
            addTokenLikeClauses(where, field, value);
        }
    }

    class DateRangeTerm implements SearchTerm2 {

        private final MailboxSearch.SearchBeginDate beginDate;
        private final MailboxSearch.SearchEndDate endDate;

        public DateRangeTerm(MailboxSearch.SearchBeginDate beginDate, MailboxSearch.SearchEndDate endDate) {
            this.beginDate = beginDate;
            this.endDate = endDate;
        }

        /**
         * SQL BETWEEN includes both bounds, so messages dated exactly at either end match.
         */
        @Override
        public void apply() throws SQLException {
            where.between("date", beginDate.getDate(), endDate.getLastDateMillisecondTime());
        }
    }

    class FullTextTerm implements SearchTerm2 {

        private final String text;

        public FullTextTerm(String text) {
            this.text = text;
        }

        @Override
        public void apply() throws SQLException {
            // Each of the four fields yields one clause, and or(4) lets a match in any of them
            // satisfy the term.
            addTokenLikeClauses(where, "from_full_index", text);
            addTokenLikeClauses(where, "to_full_index", text);
            addTokenLikeClauses(where, "theme_index", text);
            addTokenLikeClauses(where, "snippet_index", text);
            where.or(4);
        }
    }
}

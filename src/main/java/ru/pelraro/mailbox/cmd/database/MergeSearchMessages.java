/*
 * Merges search-result messages whose container id is a MailboxSearch, using SearchMergeDelegate.
 * The delegate narrows every range query to rows matching the search's own filter. It builds that
 * filter by visiting the search with a MailSearchQueryBuilder. It also adds two merge rules.
 * First, an incoming message with an empty snippet keeps the stored snippet. Second, for an
 * unchanged message, the MailboxSearch link is copied onto the other copy and the DAO's object
 * cache is refreshed.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.cache.CacheObjectHolder;
import ru.pelraro.mailbox.content.cache.UpdatableObjectsCache;

import unnamed.MailMessageMergerDelegate;
import unnamed.MailSearchQueryBuilder;

public class MergeSearchMessages extends MergeMailItems<MailboxSearch> {

    public MergeSearchMessages(Context context, MergeMailItemsParams<MailboxSearch> params) {
        super(context, params);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailMessage> createMergerDelegate(Dao<MailMessage, Integer> dao) {
        Dao<MailThreadRepresentation, Integer> thrReprDao = getDao(MailThreadRepresentation.class);
        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        return new SearchMergeDelegate(
            dao, getContentDao(), thrReprDao, threadDao, getParams().getAccount(), getParams().getContainerId());
    }

    static class SearchMergeDelegate extends MailMessageMergerDelegate {

        private MailboxSearch search;

        public SearchMergeDelegate(Dao<MailMessage, Integer> messageDao, Dao<MailMessageContent, Integer> contentDao,
            Dao<MailThreadRepresentation, Integer> thrReprDao, Dao<MailThread, Integer> threadDao, String account,
            MailboxSearch search) {
            super(messageDao, contentDao, thrReprDao, threadDao, account);
            this.search = search;
        }

        @Override
        public void onElementChanged(Identifier newElement, Identifier oldElement, int elementIndex) {
            // Changed elements go through updateIfNotSkipped so the snippet rule runs before the
            // base update.
            updateIfNotSkipped((MailMessage) newElement, (MailMessage) oldElement, elementIndex);
        }

        @Override
        public void onElementNotChanged(Identifier newElement, Identifier oldElement, int elementIndex) {
            mergeUnchanged((MailMessage) newElement, (MailMessage) oldElement, elementIndex);
        }

        @Override
        public PreparedQuery prepareCorrespondingRangeQuery(QueryBuilder queryBuilder, Identifier headElement,
            Identifier bottomElement, List identifiers) throws SQLException {
            // Untyped entry point that casts head and bottom to MailMessage and forwards to the
            // typed prepareRangeQuery.
            return prepareRangeQuery(queryBuilder, (MailMessage) headElement, (MailMessage) bottomElement,
                identifiers);
        }

        @NotNull
        @Override
        public Where<MailMessage, Integer> getBaseFilter() throws SQLException {
            // The search turns itself into a Where through the visitor; that Where's statement is
            // embedded as raw SQL in prepareRangeQuery.
            return search.acceptVisitor(new MailSearchQueryBuilder(getDao())).getWhere();
        }

        @Override
        public PreparedQuery<MailMessage> prepareRangeQuery(QueryBuilder<MailMessage, Integer> queryBuilder,
            MailMessage headItem, MailMessage bottomItem, List<MailMessage> pending) throws SQLException {
            // ORMLite joins these chained clauses left to right. A row therefore matches when it
            // passes the search filter, belongs to the account and has an id between the bottom
            // and head ids inclusive. It also matches when its id is among the pending messages'
            // ids. Results come highest id first.
            return queryBuilder.orderBy("_id", false).where()
                .raw(getBaseFilter().getStatement())
                .and()
                .eq("account", getAccountName()).and()
                .le("_id", headItem.getId()).and()
                .ge("_id", bottomItem.getId()).or()
                .in("_id", MailMessage.extractIds(pending)).prepare();
        }

        @Override
        public void updateIfNotSkipped(MailMessage newElement, MailMessage oldElement, int position) {
            // An incoming empty snippet must not erase a stored one: new "" and old "Hello" leave
            // the new element with "Hello" before the base update writes it.
            if (TextUtils.isEmpty(newElement.getSnippet()) && !TextUtils.isEmpty(oldElement.getSnippet())) {
                newElement.setSnippet(oldElement.getSnippet());
            }

            super.updateIfNotSkipped(newElement, oldElement, position);
        }

        public void mergeUnchanged(MailMessage local, MailMessage remote, int index) {
            super.onElementNotChanged(local, remote, index);
            // Base handling runs first. Only when the first argument has a MailboxSearch is it
            // copied onto the second. The second's cache entry, keyed by its generated id, is then
            // replaced so later reads through the DAO see the link. The cast requires the DAO's
            // object cache to be an UpdatableObjectsCache.
            if (local.getMailboxSearch() != null) {
                remote.setMailboxSearch(local.getMailboxSearch());
                ((UpdatableObjectsCache) getDao().getObjectCache())
                    .update(MailMessage.class, new CacheObjectHolder(remote.getGeneratedId(), remote));
            }
        }
    }
}

/*
 * Base for commands that merge one chunk of items into a table. The `@ExecutionPool` annotation
 * names the `DATABASE` pool. `request` copies the chunk, sorts it with the comparator of a
 * subclass-supplied delegate, and hands it to `ContentMerger` with the chunk's first and last
 * flags. `onExecute` turns a failed response into an exception. `MergeChunkParams` carries the
 * items, the account and whether the chunk begins or ends the full list.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public abstract class MergeChunkToDb<P extends MergeChunkToDb.MergeChunkParams<T>, T extends Identifier<?>, ID> extends CommandStatusUtils<P, T, ID> {

    public MergeChunkToDb(Context context, Class<T> tClass, P params) {
        super(context, tClass, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<T, ID> onExecute() {
        // A failed response is rethrown as a `RuntimeException` with the response's error as
        // cause, so a successful return always means a completed merge.
        AsyncDbHandler.CommonResponse<T, ID> response = super.onExecute();
        if (response.isFailed()) {
            throw new RuntimeException("Merge to DB failed", response.getError());
        }
        return response;
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) {
        // The copy lets sorting leave the params' list untouched. The response returns the sorted
        // copy.
        List<T> items = new ArrayList<T>(getParams().getItems());
        boolean hasChanges = mergeItems(dao, items);
        // The count is the chunk size, not the number of rows changed. Whether anything changed
        // comes from the merger.
        return new AsyncDbHandler.CommonResponse<T, ID>(items, items.size(), hasChanges);
    }

    private boolean mergeItems(Dao<T, ID> dao, List<T> items) {
        // A new merger and delegate are built per request around the given DAO.
        ContentMerger<T> merger = new ContentMerger<T>(getParams().isFirstChunk(), getParams().isLastChunk(), createMergerDelegate(dao));
        // The chunk is sorted by the delegate's own comparator before merging.
        Collections.sort(items, merger.getMergerDelegate().getComparator());

        return merger.merge(items);
    }

    protected abstract ContentMerger.ContentMergerDelegate<T> createMergerDelegate(Dao<T, ID> dao);

    /**
     * Describes one chunk. `equals` and `hashCode` treat null items or account as valid, unlike
     * `MarkThreadsDbCmd.MarkParams`.
     */
    public static class MergeChunkParams<T> {
        private final List<T> items;
        private final boolean isFirstChunk;
        private final boolean isLastChunk;

        private final String account;

        public MergeChunkParams(List<T> items, String account, boolean isFirstChunk, boolean isLastChunk) {
            this.items = items;
            this.isFirstChunk = isFirstChunk;
            this.isLastChunk = isLastChunk;
            this.account = account;
        }

        /**
         * A chunk passed on its own is treated as both the first and the last.
         */
        public MergeChunkParams(List<T> items, String account) {
            this(items, account, true, true);
        }

        /**
         * At offset 0 with an empty result, both flags are true whenever the limit is above 0. At
         * offset 50 with 0 items, the chunk is not first and not last.
         */
        public MergeChunkParams(List<T> items, LoadMailsParams<?> params, int offsetFromParams) {
            // First when the passed offset is 0; last when the request returned fewer items
            // than the limit, e.g. 20 items with limit 50. An empty later page is not last, as
            // it has no item to keep the earlier pages above.
            this(items, params.getAccount(), offsetFromParams == 0,
                    items.size() < params.getLimit() && (offsetFromParams == 0 || !items.isEmpty()));
        }

        public String getAccount() {
            return account;
        }

        public List<T> getItems() {
            return items;
        }

        public boolean isLastChunk() {
            return isLastChunk;
        }

        public boolean isFirstChunk() {
            return isFirstChunk;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MergeChunkParams that = (MergeChunkParams) o;

            if (isFirstChunk != that.isFirstChunk) return false;
            if (isLastChunk != that.isLastChunk) return false;
            if (items != null ? !items.equals(that.items) : that.items != null) return false;
            return !(account != null ? !account.equals(that.account) : that.account != null);

        }

        @Override
        public int hashCode() {
            int result = items != null ? items.hashCode() : 0;
            result = 31 * result + (isFirstChunk ? 1 : 0);
            result = 31 * result + (isLastChunk ? 1 : 0);
            result = 31 * result + (account != null ? account.hashCode() : 0);
            return result;
        }
    }

}

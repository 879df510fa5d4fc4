/*
 * Merges a chunk of mail threads into the database with a ThreadMergeDelegate. The delegate is
 * built over the thread, thread-representation and message DAOs, plus the account and a long
 * container id. request keeps only the base merge's more-flag and wraps it in MergeThreadsResult,
 * which exposes no listeners. Each time getItems is called, MergeThreadsParams hands the merge new
 * thread objects, each holding new representation objects.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.ListenerContainer;
import unnamed.MergeEventSource;
import unnamed.ThreadMergeDelegate;

@LogConfig(logLevel = Level.D, logTag = "MergeThreads")
public class MergeThreads extends MergeChunkToDb<MergeThreads.MergeThreadsParams, MailThread, Integer> {

    public MergeThreads(Context context, MergeThreadsParams params) {
        super(context, MailThread.class, params);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailThread> createMergerDelegate(Dao<MailThread, Integer> dao) {
        Dao<MailThreadRepresentation, Integer> thrReprDao = getDao(MailThreadRepresentation.class);
        Dao<MailMessage, Integer> msgDao = getDao(MailMessage.class);
        return new ThreadMergeDelegate(
            dao, thrReprDao, msgDao, getParams().getAccount(), getParams().getContainerId());
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThread, Integer> request(Dao<MailThread, Integer> dao) {
        // The Boolean from the base reply is unboxed into the result's constructor, so it must be
        // non-null.
        Boolean hasMore = (Boolean) super.request(dao).getObj();
        return new AsyncDbHandler.CommonResponse<>(new MergeThreadsResult(hasMore));
    }

    public static class MergeThreadsParams extends MergeChunkToDb.MergeChunkParams<MailThread> {
        private final long containerId;

        /**
         * Takes the container id from the load params; the third argument is passed unchanged to
         * the base params.
         */
        public MergeThreadsParams(List<MailThread> items, LoadMailsParams<Long> params, int limit) {
            super(items, params, limit);
            containerId = params.getContainerId();
        }

        public MergeThreadsParams(List<MailThread> items, long containerId, String account, boolean
            isLastPartialLoad, boolean isPartialLoad) {
            super(items, account, isLastPartialLoad, isPartialLoad);
            this.containerId = containerId;
        }

        public long getContainerId() {
            return containerId;
        }

        @Override
        public List<MailThread> getItems() {
            // Each call builds new objects: a MailThread filled by mapFrom, plus a HashSet of
            // representations made with the copy constructor. The merge therefore works on these
            // rather than on the instances in the caller's list. Representations that compare
            // equal collapse into one entry, and their order is not kept.
            List<MailThread> original = super.getItems();
            List<MailThread> result = new ArrayList<>();
            for (MailThread item : original) {
                MailThread newItem = new MailThread();
                newItem.mapFrom(item, newItem);
                Collection<MailThreadRepresentation> presentations = new
                    HashSet<MailThreadRepresentation>();
                for (MailThreadRepresentation repr : item.getMailThreadRepresentations()) {
                    MailThreadRepresentation newRepr = new MailThreadRepresentation(repr);
                    presentations.add(newRepr);

                }
                newItem.setMailThreadRepresentations(presentations);
                result.add(newItem);
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Uses instanceof, so a subclass instance can compare equal. After the base check,
            // only the container id is compared.
            if (!(o instanceof MergeThreadsParams)) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }

            MergeThreadsParams that = (MergeThreadsParams) o;

            return containerId == that.containerId;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the long into an int by XORing its high and low halves, e.g. containerId 5
            // gives 5 and 2^32 + 1 gives 0.
            result = 31 * result + (int) (containerId ^ (containerId >>> 32));
            return result;
        }
    }


    public static class MergeThreadsResult implements ListenerContainer {
        private final boolean hasMore;

        public MergeThreadsResult(boolean hasMore) {
            this.hasMore = hasMore;
        }

        @Override
        public boolean isReady() {
            // Reports the merge's more-data flag. getListeners always returns an empty list, so no
            // merge events are passed on.
            return hasMore;
        }

        @Override
        public List<MergeEventSource> getListeners() {
            return Collections.emptyList();
        }
    }


}

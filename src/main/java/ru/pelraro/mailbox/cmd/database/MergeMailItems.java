/*
 * Merges one chunk of downloaded mail messages into the local database and reshapes the base
 * class's reply for callers. Each subclass supplies the merge delegate. request runs the base
 * merge, then builds a MergeResult from four things: the reply's Boolean more-flag, the id of the
 * last message in the reply list, the params' last-chunk flag and whatever events getExtraItems
 * reports. MergeMailItemsParams adds a container id to the chunk params; its type is the class's
 * type parameter. MergeResult carries the outcome to listeners.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

import unnamed.ListenerContainer;
import unnamed.MergeEventSource;

public abstract class MergeMailItems<ID> extends MergeChunkToDb<MergeMailItems.MergeMailItemsParams<ID>, MailMessage,
    Integer> {

    public MergeMailItems(Context context, MergeMailItemsParams<ID> params) {
        super(context, MailMessage.class, params);
    }

    /**
     * Looks up the content DAO through the same getDao call used for other tables, so subclasses
     * can hand it to their merge delegates.
     */
    Dao<MailMessageContent, Integer> getContentDao() {
        return getDao(MailMessageContent.class);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response = super.request(dao);
        // super.request must put a non-null Boolean in the reply object, because the cast value is
        // unboxed here.
        boolean hasMore = (Boolean) response.getObj();
        String lastId = null;
        // lastId stays null when the reply has no list or an empty one; otherwise it is the id of
        // the final element, e.g. ids [a, b, c] give c.
        if (response.getList() != null && response.getList().size() > 0) {
            lastId = response.getList().get(response.getList().size() - 1).getId();
        }
        // The reversed slot is filled from the params' last-chunk flag. getExtraItems is called
        // only after the base merge has returned, so any events gathered during the merge are
        // available.
        return new AsyncDbHandler.CommonResponse<>(new MergeResult(hasMore, lastId, getParams().isLastChunk(),
            getExtraItems()));
    }

    /**
     * Default hook with no merge events; subclasses that collect events override it.
     */
    protected List<MergeEventSource<MailMessage>> getExtraItems() {
        return Collections.emptyList();
    }


    public static class MergeMailItemsParams<ID> extends MergeChunkToDb.MergeChunkParams<MailMessage> {
        /**
         * Read from the load params at construction and included in equals and hashCode.
         */
        private final ID containerId;

        public MergeMailItemsParams(List<MailMessage> items, LoadMailsParams<ID> params, int position) {
            super(items, params, position);
            containerId = params.getContainerId();
        }

        public ID getContainerId() {
            return containerId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            MergeMailItemsParams<?> that = (MergeMailItemsParams<?>) o;

            // Equal only when the base params match and the container ids are both null or equal
            // by equals.
            return super.equals(o) && !(containerId != null ? !containerId.equals(that.containerId) : that.containerId != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (containerId != null ? containerId.hashCode() : 0);
            return result;
        }
    }

    public static class MergeResult implements ListenerContainer {
        private final boolean hasMore;
        private final String lastId;
        private final boolean reversed;
        private final List<MergeEventSource<MailMessage>> items;

        public MergeResult(boolean hasMore, String lastId, boolean reversed,
                           List<MergeEventSource<MailMessage>> items) {
            this.hasMore = hasMore;
            this.lastId = lastId;
            this.reversed = reversed;
            this.items = items;
        }

        /**
         * isReady reports the merge's more-data flag, not whether the listener list has entries.
         */
        @Override
        public boolean isReady() {
            return hasMore;
        }

        @Override
        public List<MergeEventSource<MailMessage>> getListeners() {
            return items;
        }

        public String getLastId() {
            return lastId;
        }

        public boolean isReversed() {
            return reversed;
        }

        /**
         * Equality and hashCode use only hasMore, lastId and reversed; the listener list takes no
         * part, so results carrying different events still compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            MergeResult that = (MergeResult) o;

            return hasMore == that.hasMore && reversed == that.reversed && !(lastId != null ? !lastId.equals(that
                .lastId) : that.lastId != null);

        }

        @Override
        public int hashCode() {
            int result = (hasMore ? 1 : 0);
            result = 31 * result + (lastId != null ? lastId.hashCode() : 0);
            result = 31 * result + (reversed ? 1 : 0);
            return result;
        }
    }
}

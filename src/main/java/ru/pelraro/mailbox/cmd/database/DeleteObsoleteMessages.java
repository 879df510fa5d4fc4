/*
 * Trims stored messages for one account and one container by deleting those whose _id is below a
 * given last item id. The container column is named at run time by the params, so the same command
 * can filter on whichever field marks the container. The params extend the shared mail-loading
 * params with the last item id and that column name, and add both to equals and hashCode.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class DeleteObsoleteMessages extends CommandStatusUtils<DeleteObsoleteMessages.Params<?>, MailMessage, Integer> {

    public DeleteObsoleteMessages(Context context, Params<?> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        // The matching rows are loaded with query() and then handed to delete() as a list, so
        // every row with a lower _id in that container for that account is removed. The response
        // holds the number deleted.
        int rowsDeleted = dao.delete(dao.queryBuilder().where()
                .eq(getParams().mContainerField, getParams().getContainerId()).and()
                .lt("_id", getParams().mLastItemId).and()
                .eq("account", getParams().getAccount())
                .query());

        return new AsyncDbHandler.CommonResponse<>(rowsDeleted);
    }

    /**
     * The ID type parameter is passed through to the parent params. This class adds only the two
     * fields below.
     */
    public static class Params<ID> extends LoadMailsParams<ID> {

        /**
         * The boundary for the lt() comparison on _id. Rows equal to it are kept.
         */
        private final String mLastItemId;
        /**
         * The column name passed straight to eq(); it must name a real column of the message
         * table.
         */
        private final String mContainerField;

        public Params(LoadMailsParams<ID> params, String lastItemId, String containerField) {
            super(params);
            mLastItemId = lastItemId;
            mContainerField = containerField;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Equality first requires the inherited fields to match, then compares the two added
            // fields, with null equal only to null.
            if (!super.equals(o)) return false;

            Params<?> params = (Params<?>) o;

            if (mContainerField != null ? !mContainerField.equals(params.mContainerField) : params.mContainerField != null)
                return false;
            if (mLastItemId != null ? !mLastItemId.equals(params.mLastItemId) : params.mLastItemId != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mContainerField != null ? mContainerField.hashCode() : 0);
            result = 31 * result + (mLastItemId != null ? mLastItemId.hashCode() : 0);
            return result;
        }
    }
}

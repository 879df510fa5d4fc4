/*
 * Loads the thread representations of one folder, newest date first and at most limit rows. It
 * keeps only those rows for which the exists subquery that buildAccountThreadQuery builds for the
 * account returns a row.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

import unnamed.FilterKey;

public class SelectThreadsInFolderDbCmd extends BaseThreadsAndMailsDbCmd<SelectThreadsInFolderDbCmd.Params, MailThreadRepresentation, Integer> {

    public SelectThreadsInFolderDbCmd(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        List<MailThreadRepresentation> result = dao.queryBuilder()
                .limit((long) getParams().getLimit())
                .orderBy("date", false)
                .where()
                .eq("folder_id", getParams().getId())
                .and().exists(buildAccountThreadQuery(getParams().getAccount())).query();
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(result);
    }

    /**
     * Key holding the folder id and account through FilterKey, plus the row limit.
     */
    public static class Params extends FilterKey<Long> {
        private final int limit;

        public Params(Long folderId, String account, int limit) {
            super(folderId, account);
            this.limit = limit;
        }


        public int getLimit() {
            return limit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            // The limit is part of equality and the hash, so the same folder read with another
            // limit is a separate key.
            return limit == params.limit;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + limit;
            return result;
        }
    }
}

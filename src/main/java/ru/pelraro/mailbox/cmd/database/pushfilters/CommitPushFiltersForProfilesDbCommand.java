/*
 * Deletes recorded push filter actions that point at folder filters of the given accounts,
 * optionally only up to an action id. For each account, it loads the folder-type filter rows of
 * that account and maps them to ids with FilterAccessor.CONVERTER_FILTERS_TO_ID. It then deletes
 * the actions whose item_id is in that set. ProfilesParams carries the accounts, the id bound and
 * a flag saying whether the bound is ignored.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NonNls;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;

import unnamed.CommandStatusUtils;

public class CommitPushFiltersForProfilesDbCommand extends CommandStatusUtils<CommitPushFiltersForProfilesDbCommand.ProfilesParams, PushFilterActionEntity, Integer> {

    public CommitPushFiltersForProfilesDbCommand(Context context, ProfilesParams profilesParams) {
        super(context, PushFilterActionEntity.class, profilesParams);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterActionEntity, Integer> request(Dao<PushFilterActionEntity, Integer> dao) throws SQLException {
        int deleted = 0;
        for (String account : getParams().accounts) {
            // Each account gets its own query and delete, and the counts are added, so the
            // response holds the total across all accounts.
            deleted += deleteForAccount(account, dao);
        }
        return new AsyncDbHandler.CommonResponse<>(deleted);
    }

    private int deleteForAccount(String account, Dao<PushFilterActionEntity, Integer> dao) throws SQLException {
        // Filter rows are read through a second DAO taken from the command, while the delete goes
        // through the action DAO passed in.
        QueryBuilder<PushFilterEntity, ?> folders = getDao(PushFilterEntity.class).queryBuilder();
        List<PushFilterEntity> filterEntities = folders.where().eq("account", account)
                .and().eq("item_type", PushFilter.Type.FOLDER)
                .query();
        Collection<Long> ids = CollectionUtils.collect(filterEntities, FilterAccessor.CONVERTER_FILTERS_TO_ID);

        DeleteBuilder<PushFilterActionEntity, Integer> deleteBuilder = dao.deleteBuilder();
        Where<PushFilterActionEntity, Integer> where = deleteBuilder.where();
        where.in("item_id", ids);
        // When bounded, only actions with _id up to and including params id are removed, so with
        // id 40 action 41 survives. When unbounded, the id is not read at all.
        if (!getParams().unbounded) {
            where.and().le("_id", getParams().id);
        }

        return deleteBuilder.delete();
    }

    /**
     * All three fields are fixed at construction. equals and hashCode combine id, accounts and the
     * flag, so two params with equal values of all three are equal.
     */
    public static class ProfilesParams {
        private final Long id;
        private final Collection<String> accounts;
        private final boolean unbounded;

        public ProfilesParams(@NonNls Collection<String> allAccounts) {
            // The unbounded form stores -1 as the id, which request never uses because the flag
            // skips the _id condition.
            this(Long.valueOf(-1L), allAccounts, true);
        }

        public ProfilesParams(@NonNls Long id, @NonNls Collection<String> accounts) {
            this(id, accounts, false);
        }

        public ProfilesParams(@NonNls Long id, @NonNls Collection<String> accounts, boolean unbounded) {
            this.id = id;
            this.accounts = accounts;
            this.unbounded = unbounded;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProfilesParams params = (ProfilesParams) o;

            return unbounded == params.unbounded && id.equals(params.id) && accounts.equals(params.accounts);
        }

        @Override
        public int hashCode() {
            int result = id.hashCode();
            result = 31 * result + accounts.hashCode();
            result = 31 * result + (unbounded ? 1 : 0);
            return result;
        }
    }
}

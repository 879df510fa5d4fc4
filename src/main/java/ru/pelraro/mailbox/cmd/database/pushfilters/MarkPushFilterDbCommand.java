/*
 * Shared base for commands that change a push filter's state from MarkParams and log the change.
 * Subclasses load their row, call updateState to write the requested state, and then call
 * createAction to append an action row. An ORMLite UpdateBuilder changes only the database and not
 * the loaded object. Because of this, an action created after updateState still holds the state
 * that the object had when it was read.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterAction;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;

import unnamed.CommandStatusUtils;

public abstract class MarkPushFilterDbCommand<T extends PushFilter> extends CommandStatusUtils<MarkPushFilterDbCommand.MarkParams, T, Integer> {

    public MarkPushFilterDbCommand(Context context, MarkParams params, Class<T> typeClass) {
        super(context, typeClass, params);
    }

    /**
     * The action stores the filter id, the action type and filter.getState() as currently held by
     * the object passed in.
     */
    protected int createAction(PushFilter filter, PushFilterAction.Type type) throws SQLException {
        Dao<PushFilterActionEntity, Integer> dao = getDao(PushFilterActionEntity.class);
        PushFilterActionEntity entity = new PushFilterActionEntity(filter.getId(), type, filter.getState());
        return dao.create(entity);
    }

    /**
     * Writes params state to the row whose _id equals filter.getId(), and returns the number of
     * rows changed, which is 0 when no row matches.
     */
    protected int updateState(Dao<T, Integer> dao, PushFilter filter) throws SQLException {
        UpdateBuilder<T, Integer> builder = dao.updateBuilder();
        builder.where().eq("_id", filter.getId());
        builder.updateColumnValue("state", getParams().state);
        return builder.update();
    }

    /**
     * Immutable input for the mark commands. equals and hashCode use both the filter and the
     * requested state.
     */
    public static class MarkParams {

        private final PushFilter filter;
        private final boolean state;

        public MarkParams(PushFilter filter, boolean state) {
            this.filter = filter;
            this.state = state;
        }

        public PushFilter getFilter() {
            return filter;
        }

        public boolean getState() {
            return state;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            MarkParams markParams = (MarkParams) o;

            return state == markParams.state && filter.equals(markParams.filter);

        }

        @Override
        public int hashCode() {
            int result = filter.hashCode();
            result = 31 * result + (state ? 1 : 0);
            return result;
        }
    }
}

/*
 * Base for ORMLite database commands whose result is an AsyncDbHandler.CommonResponse. onExecute
 * gets the Dao for the entity class and calls the subclass's request(). A SQLException from it is
 * logged and turned into a response that carries the error. statusOK reads either such a response
 * or a CommandStatus as success or failure. Rows captured by saveUndo collect in a registry owned
 * by this one command and are read through getUndoInfo.
 */
package unnamed;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Base of the database commands: runs request() on the Dao of the entity class, taken from the
 * mail content provider's helper, and gives back its response. A SQLException ends up in the
 * response. Commands that change rows can save the rows' old values for undo with saveUndo().
 */
@LogConfig(logLevel = Level.D, logTag = "DbCommand")
public abstract class CommandStatusUtils<P, T, ID> extends CommandResult<P, AsyncDbHandler.CommonResponse<T, ID>> {

    private static final Log LOG = Log.getLog(CommandStatusUtils.class);

    private final Context mContext;
    private final Class<T> mEntityClass;
    /**
     * One registry per command instance; each saveUndo call adds one table to it.
     */
    private final SqlTableRegistry mUndoInfo = new SqlTableRegistry();

    public CommandStatusUtils(Context context, Class<T> entityClass, P params) {
        super(params);
        mContext = context;
        mEntityClass = entityClass;
    }

    /**
     * True for an OK status, or a database response without an error.
     */
    public static boolean statusOK(Object result) {
        // A CommandStatus counts only when it is the OK kind; anything that is neither type, null
        // included, is not OK.
        if (result instanceof CommandStatus) {
            return result instanceof CommandStatus.OK;
        }
        if (result instanceof AsyncDbHandler.CommonResponse) {
            return !((AsyncDbHandler.CommonResponse<?, ?>) result).isFailed();
        }
        return false;
    }

    public static boolean statusRedirect(Object result) {
        // Delegates wholly to StatusUtils.
        return StatusUtils.statusRedirect(result);
    }

    public abstract AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException;

    @Override
    protected AsyncDbHandler.CommonResponse<T, ID> onExecute() {
        try {
            return request(getDao());
        } catch (SQLException e) {
            LOG.e("Database request failed", e);
            return new AsyncDbHandler.CommonResponse<T, ID>(e);
        }
    }

    public Context getContext() {
        return mContext;
    }

    protected Dao<T, ID> getDao() {
        return getDao(mEntityClass);
    }

    /**
     * Raw, so that callers give the id type where they keep the dao or its builders.
     */
    @SuppressWarnings("rawtypes")
    protected Dao getDao(Class<?> entityClass) {
        return MailContentProvider.getDao(mContext, entityClass);
    }

    /**
     * Remembers the present values of the rows the query selects, so that an undo can write them
     * back.
     */
    protected <E> void saveUndo(String tableName, Class<E> entityClass, QueryBuilder<E, ?> query) throws SQLException {
        // Reads the selected rows as raw strings at the time of the call, so it must run before
        // the update or delete for the saved values to be the old ones.
        GenericRawResults<String[]> rawResults = query.queryRaw();
        try {
            String[] columns = rawResults.getColumnNames();
            List<String[]> rows = rawResults.getResults();
            mUndoInfo.addTable(new SqlTableInfo<E>(entityClass, tableName, columns, rows));
        } finally {
            // Closing in finally releases the underlying results even when reading the columns or
            // rows throws.
            rawResults.close();
        }
    }

    protected SqlTableRegistry getUndoInfo() {
        return mUndoInfo;
    }
}

/*
 * Works on the NewMailPush table keyed by String: setDao stores the dao and drops the cached
 * builder, getStatementBuilder creates one lazily through createStatement and keeps it, setWhere
 * attaches a where clause to that builder, and execute hands it to executeStatement. The order
 * matters, as a setDao after setWhere discards the builder and the where clause with it.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.push.NewMailPush;

/**
 * A push-table statement: subclasses create the statement builder and run it. The builder is made
 * anew for each dao it is given.
 */
public abstract class BaseDbCommand implements PushDbSource<NewMailPush, String, StatementBuilder<NewMailPush, String>> {

    private Dao<NewMailPush, String> mDao;
    private StatementBuilder<NewMailPush, String> mStatement;

    @Override
    public void setDao(Dao<NewMailPush, String> dao) {
        mDao = dao;
        mStatement = null;
    }

    protected Dao<NewMailPush, String> getDao() {
        return mDao;
    }

    @Override
    public StatementBuilder<NewMailPush, String> getStatementBuilder() {
        if (mStatement == null) {
            mStatement = createStatement();
        }
        return mStatement;
    }

    @Override
    public void setWhere(Where<NewMailPush, String> where) throws SQLException {
        getStatementBuilder().setWhere(where);
    }

    @Override
    public AsyncDbHandler.CommonResponse<NewMailPush, String> execute() throws SQLException {
        // Runs the cached builder, so the where clause set earlier applies.
        return executeStatement(getStatementBuilder());
    }

    protected abstract StatementBuilder<NewMailPush, String> createStatement();

    protected abstract AsyncDbHandler.CommonResponse<NewMailPush, String> executeStatement(
            StatementBuilder<NewMailPush, String> statement) throws SQLException;
}

/*
 * Callers set the dao first, then the where clause, then execute; setWhere and execute can fail
 * with SQLException, and execute returns an AsyncDbHandler.CommonResponse.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * A statement run against a dao with a where clause that the calling command builds.
 */
public interface BaseDaoQuery<T, ID, B extends StatementBuilder<T, ID>> {

    void setDao(Dao<T, ID> dao);

    void setWhere(Where<T, ID> where) throws SQLException;

    AsyncDbHandler.CommonResponse<T, ID> execute() throws SQLException;
}

package unnamed;

import com.j256.ormlite.stmt.StatementBuilder;

/**
 * A statement over the new-mail push table.
 */
public interface PushDbSource<T, ID, B extends StatementBuilder<T, ID>> extends DaoSource<T, ID, B> {
}

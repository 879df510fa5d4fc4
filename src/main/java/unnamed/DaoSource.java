/*
 * Adds to BaseDaoQuery a getter for the ORMLite builder of type B, so callers can add conditions
 * before the query runs.
 */
package unnamed;

import com.j256.ormlite.stmt.StatementBuilder;

/**
 * A query that also hands out its statement builder, so the caller can build the where clause on
 * it.
 */
public interface DaoSource<T, ID, B extends StatementBuilder<T, ID>> extends BaseDaoQuery<T, ID, B> {

    B getStatementBuilder();
}

package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.mapped.MappedPreparedStmt;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A QueryBuilder whose statements are FixedMappedPreparedStmt, so queries map rows through its
 * mapRow.
 */
public class FixedQueryBuilder<T, ID> extends  QueryBuilder<T, ID> {
	/**
	 * The limit is mirrored here because prepare() passes it explicitly. reset() must clear it
	 * along with the base state.
	 */
	private Long limit = null;
	public FixedQueryBuilder(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID> dao) {
		super(databaseType, tableInfo, dao);
	}

	@Override public void reset() {
		super.reset();
		limit = null;
	}

	@Override public QueryBuilder<T, ID> limit(Long limit) {
		super.limit(limit);
		// This keeps the local copy in step with the base builder.
		this.limit = limit;
		return this;
	}

	@Override public PreparedQuery<T> prepare() throws SQLException {
		return prepareStatement(limit);
	}

	@Override
	protected MappedPreparedStmt<T, ID> prepareStatement(Long limit) throws SQLException {
		final List<ArgumentHolder> argList = new ArrayList<ArgumentHolder>();
		String statement = buildStatementString(argList);
		ArgumentHolder[] selectArgs = argList.toArray(new ArgumentHolder[argList.size()]);
		FieldType[] resultFieldTypes = getResultFieldTypes();
		// now we figure out which field types we have
		FieldType[] argFieldTypes = new FieldType[argList.size()];
		// argFieldTypes lines up index by index with selectArgs.
		for (int i = 0; i < selectArgs.length; i++) {
			argFieldTypes[i] = selectArgs[i].getFieldType();
		}
		// NOTE: we do _not_ add the additional where clause here for id =
		// ?...
		// this is just the query statement
		if (!type.isOkForStatementBuilder()) {
			throw new IllegalStateException("Building a statement from a " + type + " statement is not allowed");
		}
		return new FixedMappedPreparedStmt<T, ID>(tableInfo, statement, argFieldTypes, resultFieldTypes, selectArgs,
				// the limit is passed on only when the database cannot put it into the SQL
				databaseType.isLimitSqlSupported() ? null : limit, type);
	}

}

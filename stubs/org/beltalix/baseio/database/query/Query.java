// Replacement of the baseio library, written for this project from its callers; not the original.
package org.beltalix.baseio.database.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.beltalix.baseio.database.query.interfaces.UpdateQuery;

/**
 * Builds a SELECT, INSERT, UPDATE or DELETE clause by clause, in the order the methods are called.
 * Table and column names go in as given; values become ? parameters.
 */
public class Query implements UpdateQuery
{
	private final StringBuilder sql;
	private final List<Object> parameters = new ArrayList<>();
	private String setSeparator = " SET ";
	
	Query(String statement)
	{
		sql = new StringBuilder(statement);
	}
	
	public Query from(String table)
	{
		sql.append(" FROM ").append(table);
		return this;
	}
	
	public Query into(String table)
	{
		sql.append(" INTO ").append(table);
		return this;
	}
	
	public Query columns(String[] columns)
	{
		sql.append(" (").append(String.join(", ", columns)).append(")");
		return this;
	}
	
	public Query row(Object[] values)
	{
		sql.append(" VALUES (").append(String.join(", ", Collections.nCopies(values.length, "?"))).append(")");
		parameters.addAll(Arrays.asList(values));
		return this;
	}
	
	public Query update(String table)
	{
		sql.append(" ").append(table);
		return this;
	}
	
	public Query set(String column, Object value)
	{
		sql.append(setSeparator).append(column).append(" = ?");
		setSeparator = ", ";
		parameters.add(value);
		return this;
	}
	
	public Query where(SQLWhere where)
	{
		sql.append(" WHERE ").append(where.column).append(" ").append(where.operator.getOperator()).append(" ?");
		parameters.add(where.value);
		return this;
	}
	
	public List<Object> getParameters()
	{
		return parameters;
	}
	
	@Override
	public String toString()
	{
		return sql.toString();
	}
}

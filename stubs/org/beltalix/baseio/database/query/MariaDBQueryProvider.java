// Replacement of the baseio library, written for this project from its callers; not the original.
package org.beltalix.baseio.database.query;

import java.util.Map;

import org.beltalix.baseio.database.query.interfaces.QueryProvider;

/**
 * MariaDB's dialect. Each column type reads back as a value that fits the field type again.
 */
public class MariaDBQueryProvider implements QueryProvider
{
	private static final Map<Class, String> DB_TYPES = Map.of(int.class, "INT", long.class, "BIGINT",
			short.class, "SMALLINT", double.class, "DOUBLE", float.class, "FLOAT", boolean.class, "BOOLEAN", String.class, "TEXT");
	
	public Query createSelectQuery()
	{
		return new Query("SELECT *");
	}
	
	public Query createInsertQuery()
	{
		return new Query("INSERT");
	}
	
	public Query createUpdateQuery()
	{
		return new Query("UPDATE");
	}
	
	public Query createDeleteQuery()
	{
		return new Query("DELETE");
	}
	
	public String getDBType(Class type)
	{
		String dbType = DB_TYPES.get(type);
		
		if (dbType == null)
		{
			throw new IllegalArgumentException(type.getName() + " has no column type");
		}
		
		return dbType;
	}
	
	public String getTableEngine()
	{
		return " ENGINE=InnoDB";
	}
}

// Replacement of the baseio library, written for this project from its callers; not the original.
package org.beltalix.baseio.database.query.interfaces;

import org.beltalix.baseio.database.query.Query;

/**
 * Builds the queries and gives the types and table options of one database dialect.
 */
public interface QueryProvider
{
	public Query createSelectQuery();
	public Query createInsertQuery();
	public Query createUpdateQuery();
	public Query createDeleteQuery();
	public String getDBType(Class type);
	public String getTableEngine();
}

// Replacement of the baseio library, written for this project from its callers; not the original.
package org.beltalix.baseio.database.query.interfaces;

import java.util.List;

import org.beltalix.baseio.database.query.SQLWhere;

/**
 * A statement that changes rows. toString() gives its SQL with one ? for each of getParameters().
 */
public interface UpdateQuery
{
	public UpdateQuery update(String table);
	public UpdateQuery set(String column, Object value);
	public UpdateQuery where(SQLWhere where);
	public List<Object> getParameters();
}

// Replacement of the baseio library, written for this project from its callers; not the original.
package org.beltalix.baseio.database.query;

import org.beltalix.baseio.database.query.enums.WhereOperator;

/**
 * One condition, column operator value. The value is bound as a parameter.
 */
public class SQLWhere
{
	final String column;
	final WhereOperator operator;
	final Object value;
	
	public SQLWhere(String column, WhereOperator operator, Object value)
	{
		this.column = column;
		this.operator = operator;
		this.value = value;
	}
}

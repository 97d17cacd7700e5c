// Replacement of the baseio library, written for this project from its callers; not the original.
package org.beltalix.baseio.database.query.enums;

/**
 * Comparison used by an SQLWhere, with the operator it puts into the SQL.
 */
public enum WhereOperator
{
	EQUAL("=");
	
	private final String operator;
	
	WhereOperator(String operator)
	{
		this.operator = operator;
	}
	
	public String getOperator()
	{
		return operator;
	}
}

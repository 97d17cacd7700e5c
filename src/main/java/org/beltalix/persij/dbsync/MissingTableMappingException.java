/*
 * Checked exception for a missing table mapping; only this package creates it.
 */
package org.beltalix.persij.dbsync;

public class MissingTableMappingException extends Exception
{
	MissingTableMappingException()
	{
		super();
	}
	
	MissingTableMappingException(String message)
	{
		super(message);
	}
}

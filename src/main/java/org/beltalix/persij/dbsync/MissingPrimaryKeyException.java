/*
 * Checked exception for a missing primary key; only this package creates it.
 */
package org.beltalix.persij.dbsync;

public class MissingPrimaryKeyException extends Exception
{
	MissingPrimaryKeyException()
	{
		super();
	}
	
	MissingPrimaryKeyException(String message)
	{
		super(message);
	}
}

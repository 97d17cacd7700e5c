/*
 * Checked exception for several primary keys; only this package creates it.
 */
package org.beltalix.persij.dbsync;

public class MultiplePrimaryKeyException extends Exception
{
	MultiplePrimaryKeyException()
	{
		super();
	}
	
	MultiplePrimaryKeyException(String message)
	{
		super(message);
	}
}

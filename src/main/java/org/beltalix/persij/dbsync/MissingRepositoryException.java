/*
 * Checked exception for a missing repository; only this package creates it.
 */
package org.beltalix.persij.dbsync;

public class MissingRepositoryException extends Exception
{
	MissingRepositoryException()
	{
		super();
	}
	
	MissingRepositoryException(String message)
	{
		super(message);
	}
}

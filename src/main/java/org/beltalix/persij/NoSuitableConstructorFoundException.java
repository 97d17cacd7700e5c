/*
 * Checked exception for when no constructor fits; only this package can create it.
 */
package org.beltalix.persij;

public class NoSuitableConstructorFoundException extends Exception
{
	NoSuitableConstructorFoundException()
	{
		
	}
	
	NoSuitableConstructorFoundException(String msg)
	{
		super(msg);
	}
}

/*
 * ITest implementation with a DBField-tagged text and a number, printed as text, " - ", then the
 * number.
 */
package org.beltalix.debug;

import org.beltalix.persij.PersiJConstructor;
import org.beltalix.persij.dbsync.DBField;
import org.beltalix.persij.dbsync.MissingPrimaryKeyException;
import org.beltalix.persij.dbsync.MultiplePrimaryKeyException;

public class Test implements ITest
{
	@DBField(name = "test")
	private String text;
	
	private int zahl = 0;
	
	public Test() throws MissingPrimaryKeyException, MultiplePrimaryKeyException
	{
		
	}
	
	/**
	 * Never chosen by type-based selection; a PersiJParamMapping(Test.class, 5) with id -1 selects
	 * it and sets zahl to 5.
	 */
	@PersiJConstructor (isDefault = false)
	public Test(int zahl) throws MissingPrimaryKeyException, MultiplePrimaryKeyException
	{
		this.zahl = zahl;
	}
	public void setText(String text)
	{
		this.text = text;
	}
	
	public void print()
	{
		System.out.println(text + " - " + zahl);
	}
}

/*
 * Demo class whose constructors show how the container picks one; main only builds and prints a
 * TestConfig.
 */
package org.beltalix.debug;

import org.beltalix.persij.PersiJConstructor;

public class Main
{
	private ITest test;
	public Main()
	{
		System.out.println("so geht's aber nicht...");
		System.exit(0);
	}
	
	/**
	 * Skipped by type-based selection; chosen only through a param mapping for Main with id -1.
	 */
	@PersiJConstructor (isDefault = false)
	public Main(String text)
	{
		System.out.println(text);
	}
	
	public Main(ITest test)
	{
		this.test = test;
	}
	
	public ITest getTest()
	{
		return test;
	}
	
	public static void main(String[] args)
	{
		TestConfig config = new TestConfig();
		config.print();
	}
}

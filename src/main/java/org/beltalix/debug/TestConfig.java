package org.beltalix.debug;

import org.beltalix.persij.PersiJContainer;
import org.beltalix.persij.PersiJParamMapping;

/**
 * Sets up a container for the debug classes and prints a Test that it builds.
 */
public class TestConfig
{
	private final PersiJContainer container = new PersiJContainer();
	
	public TestConfig()
	{
		container.registerType(ITest.class, Test.class);
		container.registerType(Main.class);
	}
	
	/**
	 * Main comes through Main(ITest), its Test through the annotated Test(int).
	 */
	public void print()
	{
		Main main = container.resolve(Main.class, new PersiJParamMapping(Test.class, 42));
		main.getTest().setText("Hallo Welt");
		main.getTest().print();
	}
}

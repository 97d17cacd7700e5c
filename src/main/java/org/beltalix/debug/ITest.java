/*
 * Interface for objects whose text can be set and then printed.
 */
package org.beltalix.debug;

public interface ITest {
	public void setText(String text);
	public void print();
}

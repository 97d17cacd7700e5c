/*
 * Runs Main.main with standard output redirected into a buffer and expects exactly "Hallo Welt -
 * 42" once surrounding whitespace is trimmed.
 */
package org.beltalix.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest
{
	@Test
	void mainPrintsTheTestBuiltByTheContainer()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		
		try
		{
			Main.main(new String[0]);
		}
		finally
		{
			// Restoring in finally means a throwing main cannot leave later tests printing into
			// the buffer.
			System.setOut(out);
		}
		
		assertEquals("Hallo Welt - 42", printed.toString().trim());
	}
}

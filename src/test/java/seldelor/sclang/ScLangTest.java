/*
 * Checks that ScLang.interpret posts nothing to standard output before run, then posts each postln
 * result in call order, by capturing System.out in a byte buffer.
 */
package seldelor.sclang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ScLangTest {

	@Test
	public void interpretPostsOutputInOrderOnlyAfterRun() {
		// Skipped, not failed, on aarch64.
		assumeFalse("JNA 4.1.0 ships no native part for Linux on aarch64", System.getProperty("os.arch").equals("aarch64"));
		PrintStream stdout = System.out;
		ByteArrayOutputStream posted = new ByteArrayOutputStream();
		// Autoflush pushes each posted line into the buffer at once.
		System.setOut(new PrintStream(posted, true));
		try {
			ScLang l = new ScLang();
			l.interpret("\"too early\".postln;");
			assertEquals("", posted.toString());
			l.run();
			// Clears whatever run itself printed, so only interpret output is compared.
			posted.reset();
			l.interpret("(1 + 2).postln;");
			l.interpret("\"a\".postln; \"b\".postln;");
			assertEquals("3\na\nb\n", posted.toString());
		} finally {
			// Restores the console for later tests.
			System.setOut(stdout);
		}
	}
}

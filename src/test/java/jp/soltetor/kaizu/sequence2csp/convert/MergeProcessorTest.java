/*
 * Runs MergeProcessor with the add-component template on small CSP strings, checking which events
 * it hides and which component definitions it keeps.
 */
package jp.soltetor.kaizu.sequence2csp.convert;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class MergeProcessorTest {

	private String merge(String csp1, String csp2) throws IOException {
		return new MergeProcessor("/template_merge_addcmp.txt").merge(
				new BufferedReader(new StringReader(csp1)), new BufferedReader(new StringReader(csp2)));
	}

	@Test
	public void internalEventsAreTheInterfacesOfComponentsInOneInputOnly() throws IOException {
		String csp = "datatype CompoName_ = A\n";
		// Same components in both inputs, so the hidden set is empty.
		assertTrue(merge(csp, csp).contains("SYSTEM2_ \\ {}"));
		// B and C appear only in the second input, so the union of their interfaces is hidden.
		assertTrue(merge(csp, "datatype CompoName_ = A | B | C\n")
				.contains("SYSTEM2_ \\ Union ({interface_(B), interface_(C)})"));
	}

	@Test
	public void aComponentDefinitionAtTheEndOfTheInputIsKept() throws IOException {
		// The definition is the input's last line, with nothing after it.
		String csp = "datatype CompoName_ = A\n-- Component definition\nCOMPO_(A.default_) = STOP\n";
		assertTrue(merge(csp, csp).contains("COMPO1_(A.default_) = STOP"));
	}
}

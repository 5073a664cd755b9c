/*
 * Checks the CSP text that the convert action writes for samples/shop.uml. Once per class the
 * sample is copied into a temporary folder, the action runs on the copy through EclipseHost, and
 * its output is read into one shared string. Every test then only searches that string for fixed
 * fragments.
 */
package jp.soltetor.kaizu.sequence2csp.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eclipsehost.EclipseHost;

public class ConvertActionTest {
	/**
	 * As a class rule the folder exists before convertSample runs and is removed after the last
	 * test, so all tests share one conversion.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static String csp;

	@BeforeClass
	public static void convertSample() throws Exception {
		File model = new File(folder.getRoot(), "shop.uml");
		Files.copy(new File("samples/shop.uml").toPath(), model.toPath());
		// EclipseHost finds the action registered under this id in plugin.xml and runs it with the
		// model as the only selected file.
		EclipseHost.main(new String[] { "jp.soltetor.kaizu.sequence2csp.convert", model.getPath() });
		// The output lies beside the input as its name plus .fdr2; platform line separators become
		// \n so the expected fragments hold on any system.
		csp = new String(Files.readAllBytes(new File(folder.getRoot(), "shop.uml.fdr2").toPath()))
				.replace(System.lineSeparator(), "\n");
	}

	@Test
	public void writesTheDeclaredNamesAndComponentDefinitions() {
		// (?s) lets .* span lines, so everything but the rest of the datatype line is cut away;
		// with no such line replaceAll returns the whole text and the set check fails.
		String compoNames = csp.replaceAll("(?s).*datatype CompoName_ = ([^\n]*)\n.*", "$1");
		// Compared as sets because the order of the names is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList("Shop", "Customer", "Stock")),
				new HashSet<String>(Arrays.asList(compoNames.split(" \\| "))));
		assertTrue(csp.contains("subtype ActorName_ = Customer\n"));
		assertTrue(csp.contains("datatype StateName_ = default_ | Reserved\n"));
		assertTrue(csp.contains("channel call_ : CallName_.CompoName_.CompoName_\n"));
		assertTrue(csp.contains("COMPO_(Customer.default_) =\n\tcall_.order.Customer.Shop ->\n"
				+ "\tcall_.deliver.Shop.Customer ->\n\tcall_.pay.Customer.Shop ->\n\tCOMPO_(Customer.default_)\n"));
		// Only the opening of the shop's default-state definition is fixed here; its branches are
		// checked in the next test.
		assertTrue(csp.contains("COMPO_(Shop.default_) =\n\t(call_."));
	}

	@Test
	public void executionEndMovesToDefaultUnlessAStateInvariantFollows() {
		// The shop's execution ends with deliver, so pay starts again from the default state.
		assertTrue(csp.contains("\tcall_.deliver.Shop.Customer ->\n\tCOMPO_(Shop.default_)\n"));
		assertTrue(csp.contains("\tcall_.pay.Customer.Shop ->\n\tCOMPO_(Shop.default_)\n"));
		// The stock's execution ends with available, followed by the state invariant Reserved.
		assertTrue(csp.contains("COMPO_(Stock.default_) =\n\tcall_.check.Shop.Stock ->\n"
				+ "\tcall_.available.Stock.Shop ->\n\tCOMPO_(Stock.Reserved)\n"));
		// After Reserved the execution ends with shipped and no invariant follows, so it returns
		// to default_.
		assertTrue(csp.contains("COMPO_(Stock.Reserved) =\n\tcall_.ship.Shop.Stock ->\n"
				+ "\tcall_.shipped.Stock.Shop ->\n\tCOMPO_(Stock.default_)\n"));
	}

	@Test
	public void aMessageFromAGateIsLeftOut() {
		// restock comes to the stock from the gate supplier, which is no component.
		assertFalse(csp.contains("call_.restock."));
	}
}

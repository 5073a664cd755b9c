/*
 * Runs the two merge actions on the converted outputs of shop.uml and shop2.uml and checks the
 * merged CSP. Class setup copies both samples to a temporary folder and converts them in one call,
 * giving shop.uml.fdr2 and shop2.uml.fdr2. Each test calls merge with one action id, which checks
 * what every merge output shares, and then checks its own part.
 */
package jp.soltetor.kaizu.sequence2csp.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eclipsehost.EclipseHost;

public class MergeActionsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static String shop;
	private static String shop2;

	@BeforeClass
	public static void convertSamples() throws Exception {
		for (String name : new String[] { "shop.uml", "shop2.uml" }) {
			Files.copy(new File("samples", name).toPath(), new File(folder.getRoot(), name).toPath());
		}
		shop = new File(folder.getRoot(), "shop.uml").getPath();
		shop2 = new File(folder.getRoot(), "shop2.uml").getPath();
		EclipseHost.main(new String[] { "jp.soltetor.kaizu.sequence2csp.convert", shop, shop2 });
	}

	/**
	 * Shared checks: the first input's processes become COMPO1_, the second's COMPO2_, and no
	 * plain COMPO_ or unfilled ${ placeholder is left.
	 */
	private String merge(String id) throws Exception {
		File out = new File(folder.getRoot(), "shop_shop2.fdr2");
		// Removing any earlier result makes a merge that writes nothing fail on the read instead
		// of passing on an old file.
		out.delete();
		EclipseHost.main(new String[] { "jp.soltetor.kaizu.sequence2csp." + id, shop + ".fdr2", shop2 + ".fdr2" });
		String csp = new String(Files.readAllBytes(out.toPath())).replace(System.lineSeparator(), "\n");
		assertTrue(csp.contains("COMPO1_(Stock.Reserved) =\n\tcall_.ship.Shop.Stock ->\n"
				+ "\tcall_.shipped.Stock.Shop ->\n\tCOMPO1_(Stock.default_)\n"));
		assertTrue(csp.contains("COMPO2_(Bank.default_) =\n\tcall_.charge.Shop.Bank ->\n\tCOMPO2_(Bank.default_)\n"));
		assertFalse(csp.contains("COMPO_("));
		assertFalse(csp.contains("${"));
		return csp;
	}

	@Test
	public void addComponentMergeHidesTheAddedComponentsInterface() throws Exception {
		String csp = merge("addComponentMerge");
		// Bank is only in shop2, so its interface is hidden from SYSTEM2_ in the refinement check.
		assertTrue(csp.contains("assert SYSTEM1_ [FD= SYSTEM2_ \\ interface_(Bank)\n"));
	}

	@Test
	public void addFunctionMergeBlocksAddedActorCallsAndHidesTheOthers() throws Exception {
		String csp = merge("addFunctionMerge");
		// cancel, a new call from the actor Customer, is synchronised with STOP and so blocked;
		// charge, a new call between components, is hidden.
		assertTrue(csp.contains("[| {\n  call_.cancel.Customer.Shop\n} |] STOP) \\ {\n  call_.charge.Shop.Bank\n}\n"));
	}

	@Test
	public void mergesWriteNothingUnlessTwoFilesAreSelected() throws Exception {
		// Counted first, so any file a merge writes with just one input would change the count.
		int files = folder.getRoot().list().length;
		for (String id : new String[] { "addComponentMerge", "addFunctionMerge" }) {
			EclipseHost.main(new String[] { "jp.soltetor.kaizu.sequence2csp." + id, shop + ".fdr2" });
		}
		assertEquals(files, folder.getRoot().list().length);
	}
}

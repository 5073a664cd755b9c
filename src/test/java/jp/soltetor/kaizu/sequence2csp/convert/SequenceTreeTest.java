/*
 * Builds a two-branch sequence tree to check which choice operator its text uses.
 */
package jp.soltetor.kaizu.sequence2csp.convert;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SequenceTreeTest {

	/**
	 * Both messages start at the root and end in A's default_; only the second one's flags vary,
	 * so they alone pick |~| or [].
	 */
	private String choice(boolean receive, boolean actor) {
		SequenceTree tree = SequenceTree.create();
		tree.addMessage("call_.a.A.B", false, false).addState("A", "default_");
		tree.addMessage("call_.b.A.B", receive, actor).addState("A", "default_");
		return tree.toString();
	}

	@Test
	public void choiceIsExternalOnlyForReceivedOrActorMessages() {
		assertTrue(choice(false, false).contains("|~|"));
		assertTrue(choice(true, false).contains("[]"));
		assertTrue(choice(false, true).contains("[]"));
	}
}

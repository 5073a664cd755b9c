/*
 * Turns UML sequence-diagram interactions into CSP text by filling placeholders in the classpath
 * template /template.txt. The public convert gathers component, actor, state and call names from
 * every interaction, then builds one component definition per component and start state. Each
 * lifeline is walked in fragment order, appending its message events to a SequenceTree and
 * switching trees at state invariants and at the end of a behavior execution. Trees live in a map
 * keyed by component and start state, shared by lifelines with the same component name.
 */
package jp.soltetor.kaizu.sequence2csp.convert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.BehaviorExecutionSpecification;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageEnd;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.OccurrenceSpecification;
import org.eclipse.uml2.uml.StateInvariant;

public class Converter {
	/**
	 * Name of the state every component starts in and returns to when no explicit state follows.
	 */
	public static final String DEFAULT_STATE_KEYWORD = "default_";
	public static final String COMPO_KEYWORD = "COMPO_";
	public static final String CALL_KEYWORD = "call_";

	public String convert(List<Interaction> interactions)
			throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				Converter.class.getResourceAsStream("/template.txt")));
		try {
			Set<Lifeline> lifelines = new HashSet<Lifeline>();
			for (Interaction interaction : interactions) {
				for (Lifeline lifeline : interaction.getLifelines()) {
					lifelines.add(lifeline);
				}
			}

			// Names are deduplicated, so lifelines typed by the same class yield one component
			// name; HashSet order means the joined names have no fixed order.
			Set<String> lifelineNames = new HashSet<String>();
			Set<String> actorNameSet = new HashSet<String>();
			for (Lifeline lifeline : lifelines) {
				String name = CSPNames.get(lifeline);
				lifelineNames.add(name);
				if (Util.isActor(lifeline)) {
					actorNameSet.add(name);
				}
			}

			Set<String> messageNames = new HashSet<String>();
			for (Interaction interaction : interactions) {
				for (Message message : interaction.getMessages()) {
					messageNames.add(CSPNames.get(message));
				}
			}

			String compoNames = Util.join(lifelineNames, " | ");
			String actorNames = Util.join(actorNameSet, " | ");
			String stateNames = Util.join(DEFAULT_STATE_KEYWORD, getLifelineStates(interactions), " | ");
			String callNames = Util.join(messageNames, " | ");
			String compoDef = convert(lifelines);

			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				line = line.replace("${CompoNames}", compoNames);
				line = line.replace("${ActorNames}", actorNames);
				line = line.replace("${StateNames}", stateNames);
				line = line.replace("${CallNames}", callNames);
				line = line.replace("${CompoDef}", compoDef);
				// No spec is produced here, so its placeholder is blanked.
				line = line.replace("${Spec}", "");
				sb.append(line).append(Util.LINE_SEPARATOR);
			}
			return sb.toString();
		} finally {
			br.close();
		}
	}

	private Set<String> getLifelineStates(List<Interaction> interactions) {
		Set<String> states = new HashSet<String>();
		for (Interaction interaction : interactions) {
			for (Object fragment : interaction.getFragments()) {
				if (fragment instanceof StateInvariant) {
					StateInvariant si = (StateInvariant) fragment;
					String name = CSPNames.get(si);
					if (!states.contains(name)) {
						states.add(name);
					}
				}
			}
		}
		return states;
	}

	/**
	 * Each forest entry becomes a block such as COMPO_(Shop.default_) = followed by a tab-indented
	 * line with the tree's text and a blank line.
	 */
	private String convert(Set<Lifeline> lifelines) {
		Map<String, SequenceTree> forest = new HashMap<String, SequenceTree>();
		for (Lifeline lifeline : lifelines) {
			convert(forest, lifeline);
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, SequenceTree> entry : forest.entrySet()) {
			sb.append(COMPO_KEYWORD)
				.append("(").append(entry.getKey()).append(") =")
				.append(Util.LINE_SEPARATOR)
				.append("\t").append(entry.getValue().toString())
				.append(Util.LINE_SEPARATOR)
				.append(Util.LINE_SEPARATOR);
		}
		return sb.toString();
	}

	private SequenceTree getTree(Map<String, SequenceTree> forest, String compoName, String startState) {
		// The key pairs component and state, e.g. Shop and default_ give Shop.default_; an
		// existing tree is reused, so several lifelines or repeated visits extend the same tree.
		String key = compoName + "." + startState;
		if (!forest.containsKey(key)) {
			forest.put(key, SequenceTree.create());
		}
		return forest.get(key);
	}

	private void convert(Map<String, SequenceTree> forest, Lifeline lifeline) {
		Interaction interaction = lifeline.getInteraction();
		String compoName = CSPNames.get(lifeline);
		// Every lifeline starts in its component's default-state tree.
		SequenceTree tree = getTree(forest, compoName, DEFAULT_STATE_KEYWORD);

		Map<OccurrenceSpecification, BehaviorExecutionSpecification> besMap = getBesMap(interaction);

		EList<InteractionFragment> fs = interaction.getFragments();
		for (int i = 0; i < fs.size(); i++) {
			InteractionFragment f = fs.get(i);
			// Looks up the covered lifeline by this lifeline's name and checks identity, so only
			// fragments on this exact lifeline are handled.
			if (f.getCovered(lifeline.getName()) == lifeline) {
				if (f instanceof MessageOccurrenceSpecification) {
					MessageOccurrenceSpecification mos = (MessageOccurrenceSpecification) f;
					tree = convert(tree, mos, lifeline);
					// This occurrence ends a behavior execution; unless the next fragment on the
					// lifeline is a state invariant, the component returns to the default state
					// and continues in the default tree.
					if (besMap.containsKey(mos)) {
						if (!(getNextFragment(fs, i, lifeline) instanceof StateInvariant)) {
							tree.addState(compoName, DEFAULT_STATE_KEYWORD);
							tree = getTree(forest, compoName, DEFAULT_STATE_KEYWORD);
						}
					}
				} else if (f instanceof StateInvariant) {
					StateInvariant si = (StateInvariant) f;
					String stateName = CSPNames.get(si);
					// The current tree ends in the named state, and later events go into that
					// state's tree.
					tree.addState(compoName, stateName);
					tree = getTree(forest, compoName, stateName);
				}
			}
		}
		// Whatever tree is current when the fragments run out ends in the default state.
		tree.addState(compoName, DEFAULT_STATE_KEYWORD);
	}

	private Map<OccurrenceSpecification, BehaviorExecutionSpecification> getBesMap(
			Interaction interaction) {
		Map<OccurrenceSpecification, BehaviorExecutionSpecification> besMap = new HashMap<OccurrenceSpecification, BehaviorExecutionSpecification>();
		for (Object fragment : interaction.getFragments()) {
			if (fragment instanceof BehaviorExecutionSpecification) {
				BehaviorExecutionSpecification bes = (BehaviorExecutionSpecification) fragment;
				// Keyed by the finish occurrence; if two executions share one, the later fragment
				// in the list wins.
				besMap.put(bes.getFinish(), bes);
			}
		}
		return besMap;
	}

	private InteractionFragment getNextFragment(EList<InteractionFragment> list, int prev,
			Lifeline lifeline) {
		for (int i = prev + 1; i < list.size(); i++) {
			InteractionFragment fragment = list.get(i);
			if (fragment.getCovered(lifeline.getName()) == lifeline) {
				return fragment;
			}
		}
		// Null means no later fragment on this lifeline, which the caller treats as not a state
		// invariant.
		return null;
	}

	private SequenceTree convert(SequenceTree tree, MessageOccurrenceSpecification mos, Lifeline lifeline) {
		Message message = mos.getMessage();

		Lifeline sLifeline = null;
		MessageEnd e1 = message.getSendEvent();
		if (e1 instanceof InteractionFragment) {
			InteractionFragment fragment = (InteractionFragment) e1;
			sLifeline = fragment.getCovereds().get(0);
		}

		Lifeline rLifeline = null;
		MessageEnd e2 = message.getReceiveEvent();
		if (e2 instanceof InteractionFragment) {
			InteractionFragment fragment = (InteractionFragment) e2;
			rLifeline = fragment.getCovereds().get(0);
		}

		// A found or lost message has a gate or nothing at one end, so no component to name there,
		// and it is left out.
		if (sLifeline == null || rLifeline == null) {
			return tree;
		}

		StringBuilder sb = new StringBuilder();
		// Builds a call label such as call_.order.Client.Shop for message order sent from Client
		// to Shop.
		sb.append(CALL_KEYWORD).append(".")
			.append(CSPNames.get(message)).append(".")
			.append(CSPNames.get(sLifeline)).append(".").append(CSPNames.get(rLifeline));
		// Tells the tree whether this lifeline is the receiver and whether it is an actor, and
		// continues with the tree it returns.
		return tree.addMessage(sb.toString(), rLifeline == lifeline, Util.isActor(lifeline));
	}

}

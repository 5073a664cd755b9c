/*
 * Loads a model file from the Eclipse workspace through EMF and gathers the UML interactions
 * nested under its root. read returns the resource's first top-level object, which
 * collectInteraction then walks recursively into every namespace it finds.
 */
package jp.soltetor.kaizu.sequence2csp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Namespace;

public class XmiReader {

	public EObject read(IFile file) throws IOException {
		URI uri = URI.createPlatformResourceURI(file.getFullPath()
				.toOSString(), true);
		ResourceSet resourceSet = new ResourceSetImpl();
		Resource resource = resourceSet.getResource(uri, true);
		resource.load(null);
		// Only the first root is returned; any further top-level objects in the resource are not
		// looked at.
		return resource.getContents().get(0);
	}

	public static List<Interaction> collectInteraction(EObject root) {
		List<Interaction> interactions = new ArrayList<Interaction>();
		// Interactions are checked before namespaces and not descended into, so an interaction
		// nested inside another interaction is not collected.
		for (Object child : root.eContents()) {
			if (child instanceof Interaction) {
				interactions.add((Interaction) child);
			} else if (child instanceof Namespace) {
				interactions.addAll(collectInteraction((Namespace) child));
			}

		}
		return interactions;
	}
}

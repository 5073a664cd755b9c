/*
 * Stand-in for the Eclipse host (workspace, workbench and popup menus), which cannot run here. It
 * does the host's part for this plug-in and no more: it creates the action registered in
 * plugin.xml under the given id, hands it the given files as a selection of workspace files, and
 * runs it. Each file's folder stands for its project.
 */
package eclipsehost;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EclipseHost {

	/**
	 * Arguments: an action id from plugin.xml, then the paths of the selected files.
	 */
	public static void main(String[] args) throws Exception {
		// As the UML2 plug-ins register them inside Eclipse.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put(UMLResource.FILE_EXTENSION,
				UMLResource.Factory.INSTANCE);
		EPackage.Registry.INSTANCE.put(UMLPackage.eNS_URI, UMLPackage.eINSTANCE);

		List<IFile> files = new ArrayList<IFile>();
		for (int i = 1; i < args.length; i++) {
			files.add(file(new File(args[i]).getAbsoluteFile()));
		}
		IObjectActionDelegate action = (IObjectActionDelegate) Class.forName(actionClass(args[0]))
				.getDeclaredConstructor().newInstance();
		action.selectionChanged(null, new StructuredSelection(files));
		action.run(null);
	}

	private static String actionClass(String id) throws Exception {
		NodeList actions = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(EclipseHost.class.getResourceAsStream("/plugin.xml"))
				.getElementsByTagName("action");
		for (int i = 0; i < actions.getLength(); i++) {
			Element action = (Element) actions.item(i);
			if (action.getAttribute("id").equals(id)) {
				return action.getAttribute("class");
			}
		}
		throw new IllegalArgumentException("No action in plugin.xml has the id " + id);
	}

	/**
	 * A workspace file backed by a file on disk, at the path /<folder name>/<file name>.
	 */
	private static IFile file(final File file) {
		final File folder = file.getParentFile();
		// platform:/resource/<folder name>/ resolves to the folder, as the workspace does.
		EcorePlugin.getPlatformResourceMap().put(folder.getName(), URI.createFileURI(folder.getPath() + "/"));
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getContents":
						return new FileInputStream(file);
					case "getName":
						return file.getName();
					case "getFullPath":
						return new Path("/" + folder.getName() + "/" + file.getName());
					case "getRawLocation":
						return new Path(file.getPath());
					case "getParent":
						return Proxy.newProxyInstance(IContainer.class.getClassLoader(),
								new Class<?>[] { IContainer.class },
								(p, m, a) -> {
									if (!m.getName().equals("getFile")) {
										throw new UnsupportedOperationException(m.getName());
									}
									return file(new File(folder, ((IPath) a[0]).toOSString()));
								});
					case "refreshLocal":
						return null;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}

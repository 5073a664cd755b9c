/*
 * Eclipse object action that turns each selected UML model file into a CSP script. For every file,
 * run loads the model with XmiReader, collects its interactions, renders them with Converter and
 * writes the text beside the source; selectionChanged supplies the file list that run iterates.
 */
package jp.soltetor.kaizu.sequence2csp.action;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.soltetor.kaizu.sequence2csp.XmiReader;
import jp.soltetor.kaizu.sequence2csp.convert.Converter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Interaction;

public class ConvertAction implements IObjectActionDelegate {
	private List<IFile> files;

	public ConvertAction() {
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void run(IAction action) {
		FileWriter fw = null;
		try {
			XmiReader xmiReader = new XmiReader();
			// An error on any file shows a dialog and leaves the loop, so the files after it are
			// not converted.
			for (IFile file : files) {
				EObject root = xmiReader.read(file);
				Converter converter = new Converter();
				List<Interaction> interactions = XmiReader.collectInteraction(root);
				String csp = converter.convert(interactions);
				// The full source name is kept, so model.uml becomes model.uml.fdr2.
				IFile out = file.getParent().getFile(new Path(file.getName() + ".fdr2"));
				fw = new FileWriter(out.getRawLocation().toOSString());
				fw.write(csp);
				fw.close();
				// The refresh lets the workspace see the file written through java.io.
				out.refreshLocal(IResource.DEPTH_INFINITE, null);
				
			}
		} catch (IOException ex) {
			MessageDialog.openError(null, "CSP Converter", ex.getLocalizedMessage());
		} catch (CoreException ex) {
			MessageDialog.openError(null, "CSP Converter", ex.getLocalizedMessage());
		} finally {
			// Closes the writer left open when writing fails partway through a file.
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ex) {
					MessageDialog.openError(null, "CSP Converter", ex.getLocalizedMessage());					
				}
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Only IFile elements are kept; other selected items are dropped.
		files = new ArrayList<IFile>();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection strucSelection = (IStructuredSelection) selection;
			for (Iterator<?> it = strucSelection.iterator(); it.hasNext();) {
				Object element = it.next();
				if (element instanceof IFile) {
					files.add((IFile)element);
				}
			}
		}
	}
}

/*
 * Eclipse object action that merges two selected files into one CSP script using the
 * component-merge template. selectionChanged records the selected workspace files, and run reads
 * the first two through MergeProcessor, writes the merged text next to the first file and
 * refreshes the workspace. I/O and workspace errors are shown in an error dialog instead of
 * propagating.
 */
package jp.soltetor.kaizu.sequence2csp.action;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.soltetor.kaizu.sequence2csp.convert.MergeProcessor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class AddComponentMergeAction implements IObjectActionDelegate {
	/**
	 * Replaced by a fresh list on every selection change; stays null until the first one.
	 */
	private List<IFile> files = null;

	public AddComponentMergeAction() {
		super();
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	private void close(BufferedReader br) {
		if (br != null) {
			try {
				br.close();
			} catch (IOException ex) {
				MessageDialog.openError(null, "CSP Merge Processor",
						ex.getLocalizedMessage());
			}
		}
	}

	private void close(FileWriter fw) {
		if (fw != null) {
			try {
				fw.close();
			} catch (IOException ex) {
				MessageDialog.openError(null, "CSP Merge Processor",
						ex.getLocalizedMessage());
			}
		}
	}

	public void run(IAction action) {
		// Runs only when exactly two files are selected; one, three or more selected files do
		// nothing.
		if (files == null || files.size() != 2) {
			return;
		}
		IFile file1 = files.get(0);
		IFile file2 = files.get(1);
		BufferedReader br1 = null;
		BufferedReader br2 = null;
		FileWriter fw = null;
		try {
			br1 = new BufferedReader(new InputStreamReader(file1.getContents()));
			br2 = new BufferedReader(new InputStreamReader(file2.getContents()));
			MergeProcessor processor = new MergeProcessor(
					"/template_merge_addcmp.txt");
			String csp = processor.merge(br1, br2);
			// Strips everything from the first dot, so order.fdr2 and pay.fdr2 give the output
			// name order_pay.fdr2.
			String n1 = file1.getName().replaceAll("\\..*$", "");
			String n2 = file2.getName().replaceAll("\\..*$", "");
			IFile out = file1.getParent().getFile(new Path(n1 + "_" + n2 + ".fdr2"));
			// Writes through java.io to the output file's file-system location rather than through
			// the workspace API.
			fw = new FileWriter(out.getRawLocation().toOSString());
			fw.write(csp);
			fw.close();

			// Needed so the workspace notices the file written outside its API.
			out.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (IOException ex) {
			MessageDialog.openError(null, "CSP Converter", ex.getLocalizedMessage());
		} catch (CoreException ex) {
			MessageDialog.openError(null, "CSP Merge Processor", ex.getLocalizedMessage());
		} finally {
			close(br1);
			close(br2);
			close(fw);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Elements that are not files are skipped, and the list keeps the selection's iteration
		// order, which decides which file counts as first.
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

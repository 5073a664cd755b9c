/*
 * Eclipse object action that merges two selected files into one CSP script with the function-merge
 * template. The selection handler keeps the chosen workspace files; run feeds the first two to
 * MergeProcessor as readers, saves the result in the first file's folder and refreshes that
 * resource. Failures while reading, writing or refreshing show an error dialog.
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

public class AddFunctionMergeAction implements IObjectActionDelegate {
	/**
	 * Null until the first selection change, then replaced by a new list each time.
	 */
	private List<IFile> files = null;

	public AddFunctionMergeAction() {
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
		// Acts only on a selection of exactly two files.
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
					"/template_merge_addfnc.txt");
			String csp = processor.merge(br1, br2);
			// The regex drops the first dot and everything after it: a.b.csp becomes a, so inputs
			// a.b.csp and c.csp write a_c.fdr2.
			String n1 = file1.getName().replaceAll("\\..*$", "");
			String n2 = file2.getName().replaceAll("\\..*$", "");
			IFile out = file1.getParent().getFile(new Path(n1 + "_" + n2 + ".fdr2"));
			fw = new FileWriter(out.getRawLocation().toOSString());
			fw.write(csp);
			// Closed here so the text is flushed before the refresh; the finally block closes it
			// again, which has no effect on an already closed writer.
			fw.close();

			// Makes the workspace pick up the file created through java.io.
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

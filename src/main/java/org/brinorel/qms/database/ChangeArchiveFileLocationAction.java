package org.brinorel.qms.database;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.brinorel.qms.util.PropertiesUtil;

/**
 * File-menu action of the accessibility action set: the archive folder (ARCHIVE_FOLDER), where
 * database archives are written and backups are picked from, is typed into a text dialog rather
 * than chosen in the native folder dialog.
 */
public class ChangeArchiveFileLocationAction extends Action implements
		IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public void dispose() {
		window = null;
	}

	public void run(IAction action) {
		run();
	}

	/**
	 * Asks for the folder and keeps it in the settings.
	 */
	public void run() {
		InputDialog dialog = new InputDialog(window.getShell(),
				"Change Archive File Location", "Archive folder:",
				PropertiesUtil.getProperty("ARCHIVE_FOLDER", ""),
				value -> value.trim().isEmpty() ? "Please enter a folder." : null);
		if (dialog.open() == Window.OK) {
			PropertiesUtil.setProperty("ARCHIVE_FOLDER", dialog.getValue().trim());
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}

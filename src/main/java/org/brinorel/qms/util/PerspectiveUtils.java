package org.brinorel.qms.util;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.brinorel.qms.exception.QMSException;

/**
 * The perspectives of the workbench window: which one shows, showing one, and
 * their names.
 */
public final class PerspectiveUtils {

	private PerspectiveUtils() {
	}

	/**
	 * The id of the perspective that the workbench window shows. Any thread
	 * may ask: off the UI thread the answer is read on it.
	 * 
	 * @return the id, or null when no perspective shows or no workbench runs
	 */
	public static String getCurrentPerspectiveId() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final String[] id = new String[1];
		Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				IWorkbenchWindow window = getWindow(workbench);
				IWorkbenchPage page = window == null ? null : window
						.getActivePage();
				IPerspectiveDescriptor perspective = page == null ? null : page
						.getPerspective();
				id[0] = perspective == null ? null : perspective.getId();
			}
		});
		return id[0];
	}

	/**
	 * Shows a perspective in the workbench window. Call on the UI thread.
	 * 
	 * @param perspectiveId
	 *            the perspective's id
	 * @throws QMSException
	 *             when the perspective cannot be shown
	 */
	public static void showPerspective(String perspectiveId)
			throws QMSException {
		IWorkbench workbench = PlatformUI.getWorkbench();
		try {
			workbench.showPerspective(perspectiveId, getWindow(workbench));
		} catch (WorkbenchException e) {
			throw new QMSException("Failed to show the perspective "
					+ perspectiveId, e);
		}
	}

	/**
	 * The name (label) of a perspective.
	 * 
	 * @param perspectiveId
	 *            the perspective's id
	 * @return its label, or the id itself when no such perspective is
	 *         registered
	 */
	public static String getPerspectiveName(String perspectiveId) {
		IPerspectiveDescriptor descriptor = PlatformUI.getWorkbench()
				.getPerspectiveRegistry().findPerspectiveWithId(perspectiveId);
		return descriptor == null ? perspectiveId : descriptor.getLabel();
	}

	/**
	 * The active workbench window, else the first one, else null. UI thread
	 * only.
	 */
	private static IWorkbenchWindow getWindow(IWorkbench workbench) {
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null && workbench.getWorkbenchWindowCount() > 0) {
			window = workbench.getWorkbenchWindows()[0];
		}
		return window;
	}
}

package org.brinorel.qms.rcp.util;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.rcp.ApplicationWorkbenchAdvisor;

/**
 * Shows and closes the intro of the workbench window. Call on the UI thread.
 */
public final class IntroUtils {

	private IntroUtils() {
	}

	/**
	 * Shows the intro, full size, in the workbench window. A window without a
	 * perspective (its pages or perspectives were closed) gets the start
	 * perspective first, as at start-up.
	 */
	public static void showIntro() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null && workbench.getWorkbenchWindowCount() > 0) {
			window = workbench.getWorkbenchWindows()[0];
		}
		if (window == null) {
			return;
		}
		IWorkbenchPage page = window.getActivePage();
		if (page == null || page.getPerspective() == null) {
			try {
				workbench.showPerspective(
						ApplicationWorkbenchAdvisor.START_PERSPECTIVE_ID, window);
			} catch (WorkbenchException e) {
				ExceptionHandler.handleException(e, true);
				return;
			}
		}
		workbench.getIntroManager().showIntro(window, false);
	}

	/**
	 * Closes the intro when it is open. Afterwards the intro site no longer
	 * has a workbench window.
	 */
	public static void closeIntro() {
		IIntroManager introManager = PlatformUI.getWorkbench()
				.getIntroManager();
		IIntroPart intro = introManager.getIntro();
		if (intro != null) {
			introManager.closeIntro(intro);
		}
	}
}

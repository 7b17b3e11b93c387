package org.brinorel.qms.rcp.util;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;

/**
 * Shows and closes the intro of the workbench window. Call on the UI thread.
 */
public final class IntroUtils {

	private IntroUtils() {
	}

	/**
	 * Shows the intro, full size, in the workbench window.
	 */
	public static void showIntro() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null && workbench.getWorkbenchWindowCount() > 0) {
			window = workbench.getWorkbenchWindows()[0];
		}
		if (window != null) {
			workbench.getIntroManager().showIntro(window, false);
		}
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

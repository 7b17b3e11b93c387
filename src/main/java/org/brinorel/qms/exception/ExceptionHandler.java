package org.brinorel.qms.exception;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.brinorel.qms.util.LogUtils;

/**
 * Logs failures and, when asked, shows them to the user.
 */
public final class ExceptionHandler {

	private ExceptionHandler() {
	}

	/**
	 * @param t the failure
	 * @param show true to show it in an error dialog as well
	 */
	public static void handleException(Throwable t, boolean show) {
		handleException(t, LogUtils.PLUGIN_ID, show);
	}

	/**
	 * Logs the failure under a plug-in id and, when show is true and a display exists, shows it in
	 * an error dialog on the UI thread.
	 *
	 * @param t the failure
	 * @param pluginId the plug-in that the log entry names
	 * @param show true to show it in an error dialog as well
	 */
	public static void handleException(Throwable t, String pluginId, boolean show) {
		final String message = describe(t);
		if (Platform.isRunning()) {
			Platform.getLog(ExceptionHandler.class).log(new Status(IStatus.ERROR, pluginId, message, t));
		} else {
			System.err.println("[" + pluginId + "] " + message);
			t.printStackTrace();
		}
		if (!show)
			return;
		Display current = Display.getCurrent();
		if (current == null && PlatformUI.isWorkbenchRunning())
			current = PlatformUI.getWorkbench().getDisplay();
		final Display display = current;
		if (display == null || display.isDisposed())
			return;
		display.syncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(display.getActiveShell(), "Error", message);
			}
		});
	}

	/**
	 * The failure's message followed by its causes' messages, one a line.
	 */
	private static String describe(Throwable t) {
		StringBuilder text = new StringBuilder(t.getMessage() != null ? t.getMessage() : t.toString());
		for (Throwable cause = t.getCause(); cause != null; cause = cause.getCause())
			text.append('\n').append(cause.getMessage() != null ? cause.getMessage() : cause.toString());
		return text.toString();
	}
}

package org.brinorel.qms.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Writes informational messages to the Eclipse log when the platform runs, else to stderr.
 */
public final class LogUtils {

	/** The plug-in that the log entries name. */
	public static final String PLUGIN_ID = "org.brinorel.qms.security.ui";

	private LogUtils() {
	}

	/**
	 * @param message what happened
	 * @param source where it happened (a class, method or application id)
	 */
	public static void log(String message, String source) {
		String text = "[" + source + "] " + message;
		if (Platform.isRunning())
			Platform.getLog(LogUtils.class).log(new Status(IStatus.INFO, PLUGIN_ID, text));
		else
			System.err.println(text);
	}
}

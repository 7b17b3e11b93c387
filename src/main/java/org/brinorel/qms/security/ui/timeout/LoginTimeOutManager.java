package org.brinorel.qms.security.ui.timeout;

import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.brinorel.qms.security.ui.action.LogoutAction;
import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;
import org.brinorel.qms.util.DateUtils;
import org.brinorel.qms.util.PerspectiveUtils;

/**
 * LoginTimeOutManager monitors user activity on the Display and checks every
 * SCHEDULE_TIME (1 minute) whether the user has been idle. If DIALOG_OPEN_TIME
 * (10 minutes) elapses since the last activity time a dialog is displayed
 * telling the user when the session will time out; closing the dialog resets
 * the idle time. If TIME_OUT_CANCEL_TIME (5 minutes) passes without a
 * response, open editors are saved and the user is logged out. <p> Note: This
 * class runs as a singleton by instantiating an instance of this class using
 * the newInstance() method. LoginTimeOutManager listens to the events on the
 * Display via DisplayListener class and filters out specific events. Whenever
 * an event occurs LoginTimeOut restarts monitoring user event. </p>
 * 
 */
public class LoginTimeOutManager extends Job {

	/**
	 * Starts at construction time, so the idle clock runs from creation even before start() is
	 * called.
	 */
	long lastActivityTime = currentTime();

	/**
	 * Static, so isSessionTimedOut() still answers after end() has cleared the singleton.
	 */
	private static boolean isTimedOut = false;

	private static LoginTimeOutManager timeOutManager;

	private DisplayListener displayListener = new DisplayListener();

	/**
	 * Display.getCurrent() is null off the UI thread, so newInstance() must first be called on the
	 * UI thread.
	 */
	private Display currentDisplay = Display.getCurrent();

	private long timeOutTime;

	private static long SCHEDULE_TIME = 1000 * 60; // check every minute

	private static long DIALOG_OPEN_TIME = 1000 * 60 * 10; // time to put up the
														   // prompt dialog

	private static long TIME_OUT_CANCEL_TIME = 1000 * 5 * 60; // response time
																// before the
																// session is
																// terminated

	private boolean promptOpen = false;

	private LoginTimeOutManager(String name) {
		super(name);
	}

	/**
	 * Creates singleton instance of this class.
	 * 
	 * @return LoginTimeOutManager
	 */
	public static LoginTimeOutManager newInstance() {
		// The first call creates the instance. Later calls return the same one until end() clears
		// it.
		if (timeOutManager == null) {
			timeOutManager = new LoginTimeOutManager("Session Timeout");
		}
		return timeOutManager;
	}

	/**
	 * Updates the lastActivityTime whenever there is an event on the Display.
	 */
	public void updateLastActivityTime() {

		// While the prompt is pending, activity is ignored. Only closing the dialog resets the
		// idle clock.
		if (promptOpen)
			return;

		// Cancel first so only one check is pending. Steady input keeps pushing the check a minute
		// ahead.
		cancel();
		lastActivityTime = currentTime();
		// For example, activity at 12:00:00 gives a timeout of 12:15:00 (10 + 5 minutes).
		timeOutTime = lastActivityTime + DIALOG_OPEN_TIME
				+ TIME_OUT_CANCEL_TIME;

		schedule(SCHEDULE_TIME);
	}

	/**
	 * Starts the Login TimeOut by initializing the time to Current Time.
	 */
	@SuppressWarnings("deprecation")
	public void start() {
		System.out.println("Login Time Out Started...........");
		// Clear the timed-out state before rescheduling.
		setSessionTimedOut(false);
		updateLastActivityTime();
	}

	/**
	 * Returns the current time.
	 * 
	 * @return Current Time
	 */
	private long currentTime() {
		return new Date().getTime();
	}

	/**
	 * Implements Job.run()
	 */
	protected IStatus run(IProgressMonitor monitor) {

		// The check runs at most once a minute, so the prompt can appear up to about a minute
		// after the 10-minute mark.
		if (!promptOpen && (currentTime() - lastActivityTime) >= DIALOG_OPEN_TIME) {

			promptOpen = true;
			// The deadline is measured from when the prompt appears, so the user always gets the
			// full 5 minutes.
			timeOutTime = currentTime() + TIME_OUT_CANCEL_TIME;

			currentDisplay.asyncExec(new Runnable() {

				public void run() {

					String time = formatTime(timeOutTime);

					Shell activeShell = currentDisplay.getActiveShell();
					String message = "Session Time Out will occur at ["
							+ time + "].\nDo you wish to cancel the Session Time Out?";
					MessageDialog md = new MessageDialog(activeShell,
							"Session Time Out",
							null,
							message,
							MessageDialog.QUESTION,
							new String[] { IDialogConstants.OK_LABEL }, 0);
					// This blocks until the single-button dialog is dismissed. Any way of closing
					// it counts as a response, unless the manager has ended meanwhile.
					md.open();
					promptOpen = false;
					if (timeOutManager == LoginTimeOutManager.this)
						updateLastActivityTime();

				}

			});

		} else if (currentTime() >= timeOutTime) {
			// syncExec finishes the save before logout proceeds. 508 features are switched off and
			// forceAutoSaveAll is set only for the save, then restored.
			currentDisplay.syncExec(new Runnable() {
				public void run() {
					// Save the user's work
					ISession session = SessionManager
							.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
					String real508Value = (String) session
							.getAttribute("enable508features");
					session.setAttribute("enable508features", Boolean.FALSE.toString());
					session.setAttribute("forceAutoSaveAll", Boolean.TRUE.toString());
					IWorkbench wb = PlatformUI.getWorkbench();
					wb.saveAllEditors(false);
					session.setAttribute("enable508features", real508Value);
					session.removeAttribute("forceAutoSaveAll");
				}
			});
			// Set before logout(), so the flag is already true while the logout runs.
			setSessionTimedOut(true);
			logout();
			// end() touches Display filters, which must happen on the UI thread.
			currentDisplay.asyncExec(new Runnable() {

				public void run() {
					end();
				}

			});
			return Status.OK_STATUS;

		}

		// Keep polling every minute until the deadline is reached.
		schedule(SCHEDULE_TIME);
		return Status.CANCEL_STATUS;
	}

	private void setSessionTimedOut(Boolean isUserTimedOut) {
		isTimedOut = isUserTimedOut;
	}

	public static Boolean isSessionTimedOut() {
		return isTimedOut;
	}

	/**
	 * Terminates the current Login Time Out session.
	 */
	@SuppressWarnings("deprecation")
	public void end() {
		System.out.println("Login Time Out Ended...........");
		removeFilter();
		// The singleton is cleared only if cancel() succeeds. Otherwise newInstance() keeps
		// returning this instance.
		if (cancel()) {
			setThread(null);
			timeOutManager = null;
		}
	}

	/**
	 * Force a logout using the LogOutAction.
	 */
	private void logout() {
		LogoutAction logoutAction = new LogoutAction();
		logoutAction.setForcedLogout(true);
		logoutAction.run();
	}

	/**
	 * Adds a filter for all the events to be monitored on the Display
	 */
	public void addFilter() {
		currentDisplay.addFilter(SWT.KeyDown, displayListener);
		currentDisplay.addFilter(SWT.KeyUp, displayListener);
		currentDisplay.addFilter(SWT.MouseDoubleClick, displayListener);
		currentDisplay.addFilter(SWT.MouseDown, displayListener);
		currentDisplay.addFilter(SWT.MouseEnter, displayListener);
		currentDisplay.addFilter(SWT.MouseExit, displayListener);
		currentDisplay.addFilter(SWT.MouseHover, displayListener);
		currentDisplay.addFilter(SWT.MouseMove, displayListener);
		currentDisplay.addFilter(SWT.MouseUp, displayListener);
		currentDisplay.addFilter(SWT.MouseWheel, displayListener);
	}

	/**
	 * Removes the filter for all the events on the Display
	 */
	public void removeFilter() {
		currentDisplay.removeFilter(SWT.KeyDown, displayListener);
		currentDisplay.removeFilter(SWT.KeyUp, displayListener);
		currentDisplay.removeFilter(SWT.MouseDoubleClick, displayListener);
		currentDisplay.removeFilter(SWT.MouseDown, displayListener);
		currentDisplay.removeFilter(SWT.MouseEnter, displayListener);
		currentDisplay.removeFilter(SWT.MouseExit, displayListener);
		currentDisplay.removeFilter(SWT.MouseHover, displayListener);
		currentDisplay.removeFilter(SWT.MouseMove, displayListener);
		currentDisplay.removeFilter(SWT.MouseUp, displayListener);
		currentDisplay.removeFilter(SWT.MouseWheel, displayListener);
	}

	/**
	 * Formats the times to a String representation.
	 * 
	 * @param time
	 *            to be formated
	 * @return Formated time
	 */
	public String formatTime(long time) {
		return DateUtils.getDate(new Date(time), "hh:mm:ss aa");
	}

	/**
	 * Listener used to listen for SWT.Events.
	 */
	private class DisplayListener implements Listener {

		public void handleEvent(Event event) {

			updateLastActivityTime();

		}

	}

}

package org.brinorel.qms.security.ui.action;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.exception.QMSException;
import org.brinorel.qms.rcp.util.IntroUtils;
import org.brinorel.qms.security.dao.ISecurityRole;
import org.brinorel.qms.security.dao.IUser;
import org.brinorel.qms.security.ui.timeout.LoginTimeOutManager;
import org.brinorel.qms.security.ui.view.LoginDialog;
import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;
import org.brinorel.qms.util.PerspectiveUtils;

/**
 * The Class ShowLoginAction.
 */
public class ShowLoginAction extends Action implements
		IWorkbenchWindowActionDelegate {

	/** The perspective id. */
	private String perspectiveId;

	/**
	 * Sets the perspective id.
	 * 
	 * @param perspectiveId
	 *            the new perspective id
	 */
	public void setPerspectiveId(final String perspectiveId) {
		this.perspectiveId = perspectiveId;
	}

	/**
	 * Execute comman.
	 */
	public void run() {
		// Runs on the UI thread and blocks the caller until login handling finishes.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				ISession session = SessionManager.newInstance().getSession(
						perspectiveId);
				// A session for perspectiveId must already exist.
				IUser user = (IUser) session.getAttribute("USER");

				if (user == null) {
					showLoginDialog();

					// Re-read after the dialog; null here means the login did not complete.
					user = (IUser) session.getAttribute("USER");
					if (user != null) {
						// Stored as the string "true" or "false". It becomes "true" if any role
						// description equals "View Only" exactly, case included.
						session.setAttribute("viewOnly", "false");
						Collection<ISecurityRole> securityRoles = user
								.getSecurityRoles();
						for (ISecurityRole securityRole : securityRoles) {
							if (securityRole.getDescription().equals("View Only")) {
								session
										.setAttribute("viewOnly",
												"true");
							}
						}

						LoginTimeOutManager.newInstance().addFilter();
						LoginTimeOutManager.newInstance().start();

					} else {
						// A cancelled or failed login discards the session so the next attempt
						// starts fresh.
						session.invalidate();
						SessionManager.newInstance().removeSession(
								perspectiveId);
					}
				} else {
					// Already logged in: enable activities for the user, hide the intro and switch
					// to the perspective.
					org.brinorel.qms.security.manager.SecurityManager.newInstance()
							.enableActivitySupport(user, perspectiveId);
					IntroUtils.closeIntro();

					try {
						PerspectiveUtils.showPerspective(perspectiveId);
					} catch (QMSException e) {
						ExceptionHandler.handleException(e, true);
					}
				}
			}
		});
	}

	/**
	 * Show login dialog when not login.
	 */
	private void showLoginDialog() {
		// log off the sessions of other applications before showing the login
		// dialog
		// The login dialog opens only when logoffApplications returns true.
		if (logoffApplications()) {
			Shell shell = PlatformUI.getWorkbench().getDisplay()
					.getActiveShell();
			LoginDialog dialog = new LoginDialog(perspectiveId);
			dialog.open(shell);
		}
	}

	/**
	 * Logoff applications.
	 * 
	 * @return true, if successful
	 */
	private boolean logoffApplications() {
		// Holds the answer to the last confirmation. Declining returns false at once, which stops
		// the login; sessions without a USER are skipped.
		boolean result = true;
		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();

		Map sessions = SessionManager.newInstance().getActiveSessions();

		Iterator itr = sessions.keySet().iterator();
		while (itr.hasNext()) {
			String id = (String) itr.next();
			// The perspective being logged into is skipped.
			if (!id.equals(perspectiveId)) {
				ISession session = (ISession) sessions.get(id);
				if (session.getAttribute("USER") != null) {
					// display dialog to let user know he/she is being logged
					// out of
					// previous app(s)
					String msg = new StringBuilder(
							"Do you wish to be logged out of \"").append(
							PerspectiveUtils.getPerspectiveName(id)).append(
							"\"?").toString();
					result = MessageDialog.openConfirm(shell,
							"Switch Application", msg);

					if (result) {
						// Every page of the active window is closed before the intro is shown and
						// the other application is logged off.
						closeWindows();
						IntroUtils.showIntro();

						IUser user = (IUser) session
								.getAttribute("USER");
						try {
							org.brinorel.qms.security.manager.SecurityManager
									.newInstance().logoff(id, user);
							LoginTimeOutManager.newInstance().end();
						} catch (org.brinorel.qms.security.SecurityException e) {
							ExceptionHandler.handleException(new QMSException(
									"Failed to logoff application", e), true);
						}
					} else {
						return false;
					}
				}
			}
		}
		// Cleared after the loop, whether or not any session was logged off.
		SessionManager.newInstance().setActiveSession(null);

		return true;
	}

	/**
	 * Dispose.
	 */
	public void dispose() {
	}

	/**
	 * Inits the.
	 * 
	 * @param window
	 *            the window
	 */
	public void init(IWorkbenchWindow window) {
	}

	/**
	 * Run.
	 * 
	 * @param action
	 *            the action
	 */
	public void run(IAction action) {
		run();
	}

	/**
	 * Selection changed.
	 * 
	 * @param action
	 *            the action
	 * @param selection
	 *            the selection
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * Get perspective name.
	 * 
	 * @return perspective name
	 */
	private String getName() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IPerspectiveRegistry registry = workbench.getPerspectiveRegistry();
		// The id must be a registered perspective; an unknown id makes findPerspectiveWithId
		// return null.
		return registry.findPerspectiveWithId(perspectiveId).getLabel();
	}

	/**
	 * Close windows.
	 * 
	 */
	private void closeWindows() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		IWorkbenchPage[] pages = window.getPages();

		for (IWorkbenchPage page : pages) {
			page.close();
		}
	}

}

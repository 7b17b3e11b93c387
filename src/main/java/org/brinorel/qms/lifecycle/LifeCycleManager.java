package org.brinorel.qms.lifecycle;

import java.util.ArrayList;

import org.eclipse.ui.PlatformUI;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.security.dao.IUser;
import org.brinorel.qms.security.manager.SecurityManager;
import org.brinorel.qms.security.ui.timeout.LoginTimeOutManager;
import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;

/**
 * What the program does when it closes: every application's session ends
 * (its user is logged off) and the idle-session timeout stops.
 */
public class LifeCycleManager {

	private static LifeCycleManager lifeCycleManager;

	private LifeCycleManager() {
	}

	/**
	 * The single instance.
	 * 
	 * @return the life cycle manager
	 */
	public static synchronized LifeCycleManager newInstance() {
		if (lifeCycleManager == null) {
			lifeCycleManager = new LifeCycleManager();
		}
		return lifeCycleManager;
	}

	/**
	 * Runs the shutdown tasks while the workbench closes, on the UI thread.
	 * While the workbench keeps running (an action set being disposed when its
	 * perspective closes) nothing happens. A second call finds nothing left to
	 * end.
	 */
	public void shutdown() {
		if (PlatformUI.isWorkbenchRunning()
				&& !PlatformUI.getWorkbench().isClosing()) {
			return;
		}
		SessionManager sessionManager = SessionManager.newInstance();
		for (String id : new ArrayList<String>(sessionManager
				.getActiveSessions().keySet())) {
			ISession session = sessionManager.removeSession(id);
			if (session == null) {
				continue;
			}
			IUser user = (IUser) session.getAttribute("USER");
			session.invalidate();
			if (user != null) {
				try {
					SecurityManager.newInstance().logoff(id, user);
				} catch (org.brinorel.qms.security.SecurityException e) {
					ExceptionHandler.handleException(e, false);
				}
			}
		}
		LoginTimeOutManager.newInstance().end();
	}
}

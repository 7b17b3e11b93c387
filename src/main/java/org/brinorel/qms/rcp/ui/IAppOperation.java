package org.brinorel.qms.rcp.ui;

/**
 * Operations on an application of the platform (see
 * org.brinorel.qms.rcp.ApplicationWorkbenchAdvisor#manageApp).
 */
public interface IAppOperation {

	/**
	 * What is done to an application.
	 */
	enum Operation {
		/** Sets up the application's session and shows the intro, from which the user logs in. */
		START
	}
}

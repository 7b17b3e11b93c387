package org.brinorel.qms.rcp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.exception.QMSException;
import org.brinorel.qms.lifecycle.LifeCycleManager;
import org.brinorel.qms.rcp.ui.IAppOperation;
import org.brinorel.qms.rcp.util.ExtensionPointUtils;
import org.brinorel.qms.rcp.util.IntroUtils;
import org.brinorel.qms.session.SessionManager;
import org.brinorel.qms.util.LogUtils;
import org.brinorel.qms.util.PerspectiveUtils;
import org.brinorel.qms.util.PropertiesUtil;

/**
 * The workbench advisor of the program. The applications of the platform are
 * the perspectives that have a loginForm contribution; an application's name
 * is its perspective's label. After start-up every application is started
 * (see {@link #manageApp(String, IAppOperation.Operation)}). The advisor keeps
 * no state of its own, so a new instance manages the same applications.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	/** The extension point whose contributions name the applications. */
	private static final String LOGIN_FORM_EXTENSION_POINT = "org.brinorel.qms.security.ui.loginForm";

	/** The perspective that the window opens with; it belongs to no application. */
	public static final String START_PERSPECTIVE_ID = "org.brinorel.qms.security.ui.startPerspective";

	/**
	 * Creates the advisor of the workbench window.
	 * 
	 * @param configurer
	 *            the window's configurer
	 * @return the window advisor
	 */
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	/**
	 * The empty start perspective, which belongs to no application: the
	 * window shows the intro over it, from which the user logs in to an
	 * application. The security action set (Logout, Change Security
	 * Questions) belongs to the applications' perspectives alone.
	 * 
	 * @return the start perspective's id
	 */
	public String getInitialWindowPerspectiveId() {
		return START_PERSPECTIVE_ID;
	}

	/**
	 * Starts every registered application.
	 */
	public void postStartup() {
		for (String perspectiveId : getApplicationPerspectiveIds()) {
			manageApp(PerspectiveUtils.getPerspectiveName(perspectiveId),
					IAppOperation.Operation.START);
		}
	}

	/**
	 * Runs the shutdown tasks of the program.
	 */
	public void postShutdown() {
		LifeCycleManager.newInstance().shutdown();
	}

	/**
	 * Applies an operation to the application of the given name. START makes
	 * the application's name (CURRENT_APP_NAME), and the version-check URIs
	 * (App_Verion_File_URI, Download_App_URI) when the settings
	 * App_Version_File_URI and Download_App_URI name them, the set-up of its
	 * every session, then shows the intro. An unknown name is logged and
	 * nothing else happens.
	 * 
	 * @param appName
	 *            the application's name (its perspective's label)
	 * @param operation
	 *            the operation
	 */
	public void manageApp(String appName, IAppOperation.Operation operation) {
		String perspectiveId = findPerspectiveId(appName);
		if (perspectiveId == null) {
			LogUtils.log("No application is registered under the name \""
					+ appName + "\"",
					"org.brinorel.qms.rcp.ApplicationWorkbenchAdvisor.manageApp");
			return;
		}
		if (operation == IAppOperation.Operation.START) {
			Map<String, Object> setUp = new HashMap<String, Object>();
			setUp.put("CURRENT_APP_NAME", appName);
			setURIAttribute(setUp, "App_Verion_File_URI",
					"App_Version_File_URI");
			setURIAttribute(setUp, "Download_App_URI", "Download_App_URI");
			SessionManager.newInstance().setSessionSetUp(perspectiveId, setUp);
			IntroUtils.showIntro();
		}
	}

	/**
	 * Puts the URI that a setting names into the set-up; a blank setting puts
	 * nothing, an invalid one is reported.
	 */
	private void setURIAttribute(Map<String, Object> setUp, String attribute,
			String settingKey) {
		String value = PropertiesUtil.getProperty(settingKey);
		if (StringUtils.isBlank(value)) {
			return;
		}
		try {
			setUp.put(attribute, new URI(value.trim()));
		} catch (URISyntaxException e) {
			ExceptionHandler.handleException(new QMSException("The setting "
					+ settingKey + " is not a valid URI: " + value, e), false);
		}
	}

	/**
	 * The perspective id of the application of the given name, or null.
	 */
	private String findPerspectiveId(String appName) {
		for (String perspectiveId : getApplicationPerspectiveIds()) {
			if (PerspectiveUtils.getPerspectiveName(perspectiveId).equals(
					appName)) {
				return perspectiveId;
			}
		}
		return null;
	}

	/**
	 * The perspective ids of the registered applications, one per loginForm
	 * contribution.
	 */
	private List<String> getApplicationPerspectiveIds() {
		List<String> ids = new ArrayList<String>();
		for (IConfigurationElement element : ExtensionPointUtils
				.getConfigurationElementsById(LOGIN_FORM_EXTENSION_POINT)) {
			String perspectiveId = element.getAttribute("perspectiveId");
			if (perspectiveId != null && !ids.contains(perspectiveId)) {
				ids.add(perspectiveId);
			}
		}
		return ids;
	}
}

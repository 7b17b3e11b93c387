package org.brinorel.qms.rcp;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.brinorel.qms.rcp.session.RCPSessionManager;

/**
 * Builds the File menu: the "additions" group, where action sets contribute
 * (Logout, Change Security Questions), Welcome and Exit. The File menu's
 * manager is kept in the program's session under "FILE_MENU".
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	private IAction introAction;

	private IAction exitAction;

	/**
	 * Constructor.
	 * 
	 * @param configurer
	 *            the action bars' configurer
	 */
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/**
	 * Creates the Welcome action, which brings back the intro (to log in to
	 * another application), and the Exit action.
	 * 
	 * @param window
	 *            the workbench window
	 */
	protected void makeActions(IWorkbenchWindow window) {
		introAction = ActionFactory.INTRO.create(window);
		register(introAction);
		exitAction = ActionFactory.QUIT.create(window);
		register(exitAction);
	}

	/**
	 * Fills the menu bar with the File menu.
	 * 
	 * @param menuBar
	 *            the menu bar
	 */
	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager fileMenu = new MenuManager("&File",
				IWorkbenchActionConstants.M_FILE);
		fileMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		fileMenu.add(new Separator());
		fileMenu.add(introAction);
		fileMenu.add(exitAction);
		menuBar.add(fileMenu);
		RCPSessionManager.newInstance().getCurrentSession().put("FILE_MENU",
				fileMenu);
	}
}

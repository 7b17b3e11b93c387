/*
 * Logs the user out of the perspective's application. It reads the application name from the
 * session, then on the UI thread closes the editors, and only if that succeeds it removes and
 * invalidates the session, logs the user off, stops login-timeout monitoring, closes the report
 * dialog and every perspective, shows the intro, and finally queues a restart of the application.
 * The forcedLogout flag, set through its setter before run, switches closeWindows to dispose other
 * visible shells and close editors without save prompts; run resets it afterwards.
 */
package org.brinorel.qms.security.ui.action;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.exception.QMSException;
import org.brinorel.qms.lifecycle.LifeCycleManager;
import org.brinorel.qms.rcp.ApplicationWorkbenchAdvisor;
import org.brinorel.qms.rcp.ui.IAppOperation;
import org.brinorel.qms.rcp.util.IntroUtils;
import org.brinorel.qms.report.ui.dialog.MultipleReportDialog;
import org.brinorel.qms.security.dao.IUser;
import org.brinorel.qms.security.ui.timeout.LoginTimeOutManager;
import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;
import org.brinorel.qms.util.PerspectiveUtils;

/**
 * Logout application. Closes all editor/views/perspectives and stops the
 * login timeout monitoring of the user session.
 * 
 * 
 *         This class also provides the Eclipse Logout menu action.
 * 
 */
public class LogoutAction extends Action implements
        IWorkbenchWindowActionDelegate {
    /**
     * Cleared again by each run that completes without a SecurityException, so a forced logout has
     * to be requested again before every run.
     */
    private boolean forcedLogout = false;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
     */
    public void dispose() {
        try {
            LifeCycleManager.newInstance().shutdown();
        } catch (Exception ex) {
            // Shutdown failures are reported through the handler instead of propagating out of
            // dispose.
            ExceptionHandler.handleException(new QMSException(
                    "Failed to execute shutdown tasks", ex), true);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
     */
    public void init(IWorkbenchWindow window) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(final IAction action) {
        run();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {
        // The current perspective id selects which session is logged out.
        String id = PerspectiveUtils.getCurrentPerspectiveId();
        run(id);
    }

    /**
     * execution of logout procedure.
     * 
     * @param perspectiveid
     *            the perspectiveid
     */
    public void run(final String perspectiveid) {
        // Remains empty when the perspective has no session, and that value is what the later
        // START operation receives.
        String appName = "";

        ISession currentSession = SessionManager.newInstance().getSession(
                perspectiveid);
        if (currentSession != null) {
            appName = (String) currentSession
                    .getAttribute("CURRENT_APP_NAME");
        }

        // A final copy lets the anonymous Runnables capture the name.
        final String currentAppName = appName;

        // syncExec runs the block on the UI thread and waits for it, since it closes shells,
        // editors and perspectives.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            public void run() {

                try {
                    // When closing the editors fails, for example because the user cancels a save
                    // prompt, the session and perspectives are left untouched.
                    if (closeWindows()) {

                        ISession session = SessionManager.newInstance()
                                .removeSession(perspectiveid);

                        if (session != null) {
                            // The user is taken before the session is invalidated and is then
                            // passed to logoff.
                            IUser user = (IUser) session
                                    .getAttribute("USER");
                            session.invalidate();

                            org.brinorel.qms.security.manager.SecurityManager
                                    .newInstance().logoff(perspectiveid, user);
                        }

                        // Runs even when no session was found for the perspective.
                        LoginTimeOutManager.newInstance().end();

                        MultipleReportDialog dialog = MultipleReportDialog
                                .getReportDialog();
                        if (dialog != null) {
                            dialog.close();
                        }

                        // Editors were already closed by closeWindows, so saveEditors is false,
                        // and closePage false keeps the workbench page open.
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                                .getActivePage().closeAllPerspectives(false,
                                        false);

                        IntroUtils.showIntro();

                        // asyncExec queues the application restart until after this syncExec block
                        // and the current UI event have finished, so the restart follows the intro
                        // being shown.
                        PlatformUI.getWorkbench().getDisplay().asyncExec(
                                new Runnable() {
                                    public void run() {
                                        ApplicationWorkbenchAdvisor awa = new ApplicationWorkbenchAdvisor();
                                        awa.manageApp(
                                                currentAppName,
                                                IAppOperation.Operation.START);
                                    }
                                });
                    }

                    forcedLogout = false;
                } catch (org.brinorel.qms.security.SecurityException e) {
                    // The exception is handled here, which skips the reset of forcedLogout.
                    ExceptionHandler.handleException(e, false);
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(final IAction action,
            final ISelection selection) {
    }

    /**
     * Close windows.
     * 
     * @return true, if successful
     */
    private boolean closeWindows() {
        IWorkbenchWindow window = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        IWorkbenchPage activePage = window.getActivePage();

        // Forced logout disposes every open shell except the workbench one, such as open dialogs,
        // before editors are closed; the workbench's hidden shells stay.
        if (forcedLogout) {
            Shell workbenchShell = window.getShell();
            // All top-level shells of the display, including the workbench shell, which the loop
            // skips.
            Shell[] shells = workbenchShell.getDisplay().getShells();

            for (Shell shell : shells) {
                if (shell != workbenchShell && shell.isVisible()) {
                    shell.dispose();
                }
            }

        }

        // A normal logout passes true, so the user is prompted to save dirty editors and can
        // cancel; a forced logout passes false and discards unsaved changes without asking.
        boolean returnValue = activePage.closeAllEditors(!forcedLogout);
        if (!returnValue) {
            // After a failed close, the first dirty editor is brought to the front so the user can
            // see what blocked the logout.
            IEditorReference[] editorReferences = activePage
                    .getEditorReferences();

            for (IEditorReference editorRef : editorReferences) {
                IEditorPart part = editorRef.getEditor(false);
                // editors that were never restored have no part yet
                if (part != null && part.isDirty()) {
                    activePage.bringToTop(part);
                    break;
                }
            }
        }

        return returnValue;
    }

    /**
     * Checks if is forced logout.
     * 
     * @return true, if is forced logout
     */
    public boolean isForcedLogout() {
        return forcedLogout;
    }

    /**
     * Sets the forced logout.
     * 
     * @param forcedLogout
     *            the new forced logout
     */
    public void setForcedLogout(boolean forcedLogout) {
        // Set this to true before calling run to perform a forced logout.
        this.forcedLogout = forcedLogout;
    }
}

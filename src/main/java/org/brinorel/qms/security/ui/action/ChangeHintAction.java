/*
 * Workbench action for changing the security questions: it first asks the user to confirm their
 * password in a dialog tied to the current perspective, and only after a confirmed result opens
 * the security questions dialog for that same perspective. Both the menu entry point and direct
 * calls funnel into the no-argument run.
 */
package org.brinorel.qms.security.ui.action;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.brinorel.qms.security.ui.view.ConfirmPasswordDialog;
import org.brinorel.qms.security.ui.view.SecurityQuestionsDialog;
import org.brinorel.qms.util.PerspectiveUtils;

public class ChangeHintAction extends Action implements
        IWorkbenchWindowActionDelegate {
    /**
     * Set by init and cleared by dispose, but run reads the active workbench window itself, so
     * this field is not used to find the parent shell.
     */
    IWorkbenchWindow window;

    /**
     * The constructor.
     */
    public ChangeHintAction() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
     */
    public void dispose() {
        window = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
     */
    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(final IAction action) {
        // Menu invocations take the same path as a direct run().
        run();
    }

    /**
     * Change the security questions after the password has been confirmed.
     * 
     */
    public void run() {
        // This local hides the field, so the dialogs are parented to whichever workbench window is
        // active at the moment of the call.
        IWorkbenchWindow window = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        String perspectiveId = PerspectiveUtils.getCurrentPerspectiveId();

        ConfirmPasswordDialog d = new ConfirmPasswordDialog(perspectiveId);
        d.open(window.getShell());

        // isConfirmed is read right after open returns; when it is false nothing further happens.
        if (d.isConfirmed()) {
            SecurityQuestionsDialog securityQuestionsDialog = new SecurityQuestionsDialog(
                    perspectiveId, "Security Questions", true);
            securityQuestionsDialog.open(window.getShell());
        }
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
}

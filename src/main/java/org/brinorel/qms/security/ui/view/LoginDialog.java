package org.brinorel.qms.security.ui.view;

import java.net.URI;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.rcp.util.ExtensionPointUtils;
import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;
import org.brinorel.qms.ui.widget.WhiteSettings;
import org.brinorel.qms.update.AppVersionChecker;

/**
 * This class displays a dialog with a login form on it.
 */
public class LoginDialog {

    private Shell shell;

    private String perspectiveId;

    private LoginForm form;

    private AppVersionChecker appVersionChecker;

    /**
     * Constructor
     *
     * @param perspectiveId
     */
    public LoginDialog(String perspectiveId) {
        this.perspectiveId = perspectiveId;
    }

    /**
     * Open a dialog window and display a login form.
     *
     * @param parentShell
     */
    public void open(Shell parentShell) {
        ISession session = SessionManager.newInstance().getSession(perspectiveId);
        URI versionPageURI = (URI) session.getAttribute("App_Verion_File_URI");
        URI downloadPageURI = (URI) session.getAttribute("Download_App_URI");

        // The checker is created once per dialog instance, so reopening the same dialog reuses it
        // and ignores any newer URIs in the session.
        if (appVersionChecker == null) {
            appVersionChecker = new AppVersionChecker(versionPageURI, downloadPageURI);
        }

        // The version check runs at most once per checker. Its URIs are then removed from the
        // session, so only this checker ever sees them.
        if (!appVersionChecker.isVersionCheckCompleted()) {
            appVersionChecker.doVersionCheck();
            session.removeAttribute("App_Verion_File_URI");
            session.removeAttribute("Download_App_URI");
        }

        Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        shell = new Shell(activeShell, SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
        shell.setSize(350, 220);

        // Center on screen
        Display display = shell.getDisplay();
        Rectangle screenSize = display.getPrimaryMonitor().getBounds();
        // Centres on the primary monitor. For example, a 1920x1080 screen with the 350x220 shell
        // gives a location of (785, 430).
        int x = (screenSize.width - shell.getSize().x) / 2;
        int y = (screenSize.height - shell.getSize().y) / 2;
        shell.setLocation(x, y);

        shell.setText(MessageFormat.format("{0} Login", appVersionChecker.getFeatureVersionAndVersionLabel()));

        WhiteSettings setting = new WhiteSettings();
        FillLayout layout = new FillLayout();
        shell.setLayout(layout);
        setting.setupControl(shell);

        form = getApplicationLoginForm();
        if (form == null) {
            shell.dispose();
            return;
        }
        form.setPerspectiveId(perspectiveId);
        form.setShell(shell);
        form.createControl(shell, setting);
        shell.addTraverseListener(new ValidationListener());
        shell.open();
        // If a new version has already been downloaded, the shell is disposed at once. The loop
        // below then exits straight away and the application closes.
        if (appVersionChecker.isFinishedDownloading()) {
            shell.dispose();
        }

        // read/display
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // Runs once the shell is gone, whether the login form closed it or it was disposed above.
        form.dispose();

        // close the application once a new version has been downloaded
        if (appVersionChecker.isFinishedDownloading()) {
            // The workbench and the parent shell are closed before the download page is launched.
            PlatformUI.getWorkbench().close();
            parentShell.dispose();
            if (appVersionChecker.downloadConfirmed()) {
                appVersionChecker.launchDownloadPage();
            }
        }
    }

    /**
     * Listens for events that should prevent traversal of fields.
     */
    protected class ValidationListener implements TraverseListener {
        public void keyTraversed(TraverseEvent e) {
            // Prevent Escape from exiting out of the dialog.
            // Setting doit to false prevents non-dialog editor
            // deactivation.
            if (e.keyCode == SWT.ESC) {
                // Escape is cancelled so the login dialog cannot be dismissed without going
                // through the form.
                e.doit = false;
                return;
            }

        }
    }

    private LoginForm getApplicationLoginForm() {
        LoginForm result = null;

        try {
            IConfigurationElement[] configElements = ExtensionPointUtils
                    .getConfigurationElementsById("org.brinorel.qms.security.ui.loginForm");
            for (IConfigurationElement config : configElements) {
                // If several contributions match the perspective, the last one wins. When none
                // matches or the lookup fails, null is returned, and open then closes the dialog.
                if (config.getAttribute("perspectiveId").equals(perspectiveId)) {
                    result = (LoginForm) config.createExecutableExtension("class");
                }
            }
        } catch (Exception e) {
            ExceptionHandler
                    .handleException(new org.brinorel.qms.security.SecurityException(
                            "Failed to find a Login Form for the given application", e), true);
        }

        return result;
    }

}

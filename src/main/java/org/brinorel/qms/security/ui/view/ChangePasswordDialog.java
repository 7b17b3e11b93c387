package org.brinorel.qms.security.ui.view;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.rcp.util.ExtensionPointUtils;
import org.brinorel.qms.ui.widget.WhiteSettings;

public class ChangePasswordDialog {

	private Shell shell;

	private String perspectiveId;

	private ChangePasswordForm form;

	private boolean forgotPassword = false;

	/**
	 * @param perspectiveId
	 *            - perspective to open change password for
	 */
	public ChangePasswordDialog(String perspectiveId) {
		this.perspectiveId = perspectiveId;
	}

	/**
	 * Open the dialog.
	 * 
	 * @param parentShell
	 *            The parent shell.
	 */
	public void open(Shell parentShell) {

		// Application modal: other windows of the application are blocked while it is open.
		shell = new Shell(parentShell, SWT.TITLE | SWT.BORDER
				| SWT.APPLICATION_MODAL);
		shell.setText("Change Password");

		WhiteSettings setting = new WhiteSettings();

		FillLayout layout = new FillLayout();
		shell.setLayout(layout);

		setting.setupControl(shell);

		/**
		 * Initialize the form
		 */
		form = this.getApplicationChangePasswordForm();
		if (form == null) {
			shell.dispose();
			return;
		}

		form.setPerspectiveId(perspectiveId);
		form.setShell(shell);

		// Perspective, shell and forgotPassword are set before createControl so they are in place
		// when the controls are built.
		form.setForgotPassword(forgotPassword);

		form.createControl(shell, setting);

		/**
		 * Open the shell and center
		 */
		shell.pack();
		// Centred on the primary monitor by its packed size. For example, a 400x300 shell on a
		// 1920x1080 monitor gives x=760, y=390.
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);

		Display display = shell.getDisplay();
		Rectangle screenSize = display.getPrimaryMonitor().getBounds();
		int x = (screenSize.width - size.x) / 2;
		int y = (screenSize.height - size.y) / 2;
		shell.setLocation(x, y);

		shell.addTraverseListener(new ValidationListener());

		/**
		 * Open the shell and wait until it is closed
		 */
		shell.open();
		// open() does not return until the shell is disposed. Call setForgotPassword before open.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	protected class ValidationListener implements TraverseListener {
		public void keyTraversed(TraverseEvent e) {
			/**
			 * Disable closing the dialog with Escape
			 */
			switch (e.keyCode) {
			// Vetoing the Escape traversal keeps the shell from closing.
			case SWT.ESC:
				e.doit = false;
				return;
			}
		}
	}

	/**
	 * If several elements match, the last one wins. If none matches or an exception occurs, the
	 * result is null, and open then closes the dialog.
	 */
	private ChangePasswordForm getApplicationChangePasswordForm() {
		ChangePasswordForm result = null;

		IConfigurationElement[] configElements;
		try {
			configElements = ExtensionPointUtils
					.getConfigurationElementsById("org.brinorel.qms.security.ui.changePasswordForm");

			for (IConfigurationElement config : configElements) {
				if (config.getAttribute("perspectiveId").equals(perspectiveId)) {
					result = (ChangePasswordForm) config.createExecutableExtension("class");
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(new org.brinorel.qms.security.SecurityException(
					"Failed to find a Change Password Form for the given application", e), true);
		}

		return result;
	}

	/**
	 * Indicates whether change password was selected because the user has
	 * forgotten their password or because of password expiration
	 * 
	 * @param forgotPassword
	 *            the forgotPassword to set
	 */
	public void setForgotPassword(boolean forgotPassword) {
		this.forgotPassword = forgotPassword;
	}
}

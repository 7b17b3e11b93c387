/*
 * Opens a modal window around a SecurityQuestionsForm and blocks in its own event loop until the
 * shell is disposed. The constructor options, the prepopulate flag or the user, are copied into
 * the form before its controls are built. okForFurtherAction reports the form's validation result,
 * so it must be called after open returns.
 */
package org.brinorel.qms.security.ui.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.brinorel.qms.security.dao.IUser;
import org.brinorel.qms.ui.widget.WhiteSettings;

public class SecurityQuestionsDialog {
	private Shell shell;
		
	private String perspectiveId;
	private String title;	
	private SecurityQuestionsForm form;
	private IUser user;
	public SecurityQuestionsDialog(String perspectiveId, String  title) {	
		this.perspectiveId = perspectiveId; 
		this.title = title;
	}
	private boolean prepopulate;
	public SecurityQuestionsDialog(String perspectiveId, String  title, boolean prepopulate) {	
		this.perspectiveId = perspectiveId; 
		this.title = title;
		this.prepopulate = prepopulate;
	}
	
	public SecurityQuestionsDialog(String perspectiveId, String  title, IUser user) {	
		this.perspectiveId = perspectiveId; 
		this.title = title;
		this.user = user;		
	}
	
	public void open(Shell parentShell) {
		// No SWT.CLOSE or SWT.RESIZE trim is requested, so only the form's own controls can
		// dispose the shell.
		shell = new Shell(parentShell, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE);	
		shell.setText(title);
		
		WhiteSettings setting = new WhiteSettings();
		GridLayout layout = new GridLayout();
		shell.setLayout(layout);
		setting.setupControl(shell);
		
		form = new SecurityQuestionsForm(shell, perspectiveId);
		form.setShell(shell);	
		form.setUserForForgetPwd(user);
		form.setPrepopulate(prepopulate);
		
		form.createControl(shell, setting);
		shell.pack();
		// The packed size is used for centering: a 400x300 shell on a 1920x1080 primary monitor is
		// placed at (760, 390).
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);

		Display display = shell.getDisplay();		
		Rectangle screenSize = display.getPrimaryMonitor().getBounds();
		int x = (screenSize.width - size.x)/2;
		int y = (screenSize.height - size.y)/2;
		shell.setLocation(x, y);
		shell.open();

		// Keeps the caller inside open until the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
	
	public boolean okForFurtherAction(){
		// form stays null until open runs.
		return form.isPassValidations();
	}
}

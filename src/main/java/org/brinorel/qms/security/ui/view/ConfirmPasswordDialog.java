/*
 * Opens a modal "Confirm Password" shell that hosts a ConfirmPasswordForm and centres it on the
 * primary monitor. It then blocks in an event loop until the form disposes the shell, and
 * afterwards copies the form's confirmed flag into this object for isConfirmed callers.
 */
package org.brinorel.qms.security.ui.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.brinorel.qms.ui.widget.IWidgetSettings;
import org.brinorel.qms.ui.widget.WhiteSettings;

public class ConfirmPasswordDialog  {
	private Shell shell;
	private String perspectiveId;

	private ConfirmPasswordForm form;
	private boolean confirmed = false;

	/**
	 * @return the confirmed
	 */
	public boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * @param confirmed the confirmed to set
	 */
	public void setConfirmed( boolean confirmed ) {
		this.confirmed = confirmed;
	}

	public ConfirmPasswordDialog( String perspectiveId) {

		this.perspectiveId = perspectiveId;
	}

	public void open( Shell parentShell ) {

		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		shell = new Shell( parentShell, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL );
		shell.setText( "Confirm Password" );


		IWidgetSettings iWidgetSettings = new WhiteSettings();
		FillLayout layout = new FillLayout();
		shell.setLayout( layout );

		iWidgetSettings.setupControl( shell );
		form = new ConfirmPasswordForm( shell, perspectiveId );
		form.setShell( shell );

		form.createControl( shell, iWidgetSettings );

		shell.pack();

		Point size = shell.computeSize( SWT.DEFAULT, SWT.DEFAULT, true );

		Display display = shell.getDisplay();

		Rectangle screenSize = display.getPrimaryMonitor().getBounds();
		// Centring example: on a 1920-wide monitor with a 400-wide shell, x = (1920 - 400) / 2 =
		// 760.
		int x = ( screenSize.width - size.x) / 2;
		int y = ( screenSize.height - size.y) / 2;

		shell.setLocation( x, y );
		shell.open();

		// open returns only after something disposes the shell, which happens through the form.
		while( !shell.isDisposed() ) {
			if( !display.readAndDispatch() ) {
				display.sleep();
			}
		}

		// Read after the loop so it reflects the form's final state.
		confirmed = form.isConfirmed();
	} // open

} // ConfirmPasswordDialog

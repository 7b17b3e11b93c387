package org.brinorel.qms.report.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * The modeless dialog that shows reports. The last one opened is known until
 * it closes, so that the logout can close it.
 */
public class MultipleReportDialog extends Dialog {

	private static MultipleReportDialog reportDialog;

	/**
	 * Constructor.
	 * 
	 * @param parentShell
	 *            the parent shell
	 */
	public MultipleReportDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MODELESS);
		setBlockOnOpen(false);
	}

	/**
	 * The open report dialog.
	 * 
	 * @return the open one, or null
	 */
	public static MultipleReportDialog getReportDialog() {
		return reportDialog;
	}

	/**
	 * Opens the dialog, which becomes the open report dialog.
	 * 
	 * @return the return code
	 */
	public int open() {
		reportDialog = this;
		return super.open();
	}

	/**
	 * Closes the dialog.
	 * 
	 * @return true when it closed
	 */
	public boolean close() {
		boolean closed = super.close();
		if (closed && reportDialog == this) {
			reportDialog = null;
		}
		return closed;
	}
}

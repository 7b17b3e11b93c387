/*
 * Opens an application-modal dialog with the given title that hosts a ResetJravenForm. The form is
 * built with the perspective id and the function set beforehand. The dialog is then packed,
 * centered on the primary monitor, and run in its own event loop. open returns only when the shell
 * is disposed. Afterwards, okForFurtherAction asks the form whether its validations passed, so it
 * needs open to have run first.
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

/**
 * This class displays a dialog window with a reset form.
 */
public class ResetJravenDialog {

    private Shell shell;

    private String perspectiveId;

    private String title;

    private ResetJravenForm form;

    /**
     * Passed to the form when open builds it, so it must be set before open is called.
     */
    private String function;

    /**
     * Constructor
     *
     * @param perspectiveId
     * @param title
     */
    public ResetJravenDialog(String perspectiveId, String title) {
        this.perspectiveId = perspectiveId;
        this.title = title;
    }

    /**
     * Constructor
     *
     * @param perspectiveId
     * @param title
     * @param prepopulate
     */
    public ResetJravenDialog(String perspectiveId, String title, boolean prepopulate) {
        this.perspectiveId = perspectiveId;
        this.title = title;
    }

    /**
     * Constructor
     *
     * @param perspectiveId
     * @param title
     * @param user
     */
    public ResetJravenDialog(String perspectiveId, String title, IUser user) {
        this.perspectiveId = perspectiveId;
        this.title = title;
    }

    /**
     * Opens a dialog window.
     *
     * @param parentShell
     */
    public void open(Shell parentShell) {
        shell = new Shell(parentShell, SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
        shell.setText(title);

        WhiteSettings setting = new WhiteSettings();
        GridLayout layout = new GridLayout();
        shell.setLayout(layout);
        setting.setupControl(shell);

        form = new ResetJravenForm(shell, perspectiveId);
        // The value is copied at creation; calling setFunction after open does not reach the form.
        form.setFunction(getFunction());
        form.setShell(shell);
        form.createControl(shell, setting);

        shell.pack();

        // Center on screen
        Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        Display display = shell.getDisplay();
        Rectangle screenSize = display.getPrimaryMonitor().getBounds();
        int x = (screenSize.width - size.x) / 2;
        int y = (screenSize.height - size.y) / 2;
        shell.setLocation(x, y);

        shell.open();
        // Blocks the caller until the shell is disposed, whether by the form or by the platform.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Returns true if the form passed its validations. False otherwise.
     *
     * @return boolean
     */
    public boolean okForFurtherAction() {
        // The form is created only in open; before that this field is null.
        return form.isPassValidations();
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }
}

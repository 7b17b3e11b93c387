/*
 * Shows a password field with OK and Cancel buttons inside a caller-supplied shell and checks the
 * entry against the current user's stored password. createControl builds the widgets and reads the
 * user from the perspective's session, so it must run before okPressed. On OK, the perspective id,
 * user id, decrypted stored password and typed password are sent to SecurityManager.validateUser.
 * If no errors come back, confirmed is set and the shell closed; otherwise the errors are shown
 * and the field is cleared. Callers read isConfirmed once the shell is gone, and Cancel disposes
 * the shell with the flag left false.
 */
package org.brinorel.qms.security.ui.view;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.brinorel.qms.edit.engine.data.ValidationError;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.expression.engine.data.DataTypes;
import org.brinorel.qms.expression.engine.data.SingleData;
import org.brinorel.qms.expression.engine.exception.ExpressionEngineException;
import org.brinorel.qms.form.validation.FormData;
import org.brinorel.qms.security.dao.IUser;
import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;
import org.brinorel.qms.ui.forms.DefaultForm;
import org.brinorel.qms.ui.model.attribute.editor.PasswordEditor;
import org.brinorel.qms.ui.model.attribute.editor.StringFieldEditor;
import org.brinorel.qms.ui.widget.IWidgetSettings;

public class ConfirmPasswordForm extends DefaultForm {

    /**
     * The shell that OK closes and Cancel disposes; OK is also made its default button.
     */
    protected Shell shell;

    protected String perspectiveId;

    protected PasswordEditor oldPasswordEditor;

    /**
     * Read from the session attribute "USER" in createControl; okPressed dereferences it, and
     * dispose clears it.
     */
    private IUser user;

    /**
     * Set to true only in okPressed, after validation reports no errors.
     */
    private boolean confirmed = false;

    public ConfirmPasswordForm(Shell parentShell, String perspectiveId) {
        shell = parentShell;
        this.perspectiveId = perspectiveId;
    }

    @Override
    public Control createControl(Composite parent, IWidgetSettings widgetSettings) {
        Composite group = new Composite(parent, widgetSettings.getStyle("Composite.Style"));

        GridLayout layout = new GridLayout();
        // Two columns hold the password editor's controls, and the button row below spans both of
        // them.
        layout.numColumns = 2;
        layout.marginTop = 15;
        layout.marginBottom = 15;
        layout.marginLeft = 30;
        layout.marginRight = 30;
        group.setLayout(layout);
        widgetSettings.setupControl(group);

        ISession session = SessionManager.newInstance().getSession(perspectiveId);
        // The cast assumes the session stores an IUser under "USER" for this perspective.
        user = (IUser) session.getAttribute("USER");

        StringFieldEditor tempFieldEditor = null;
        oldPasswordEditor = new PasswordEditor(widgetSettings);
        oldPasswordEditor.setLabelText("Password");
        // The cast assumes the password editor hands back a StringFieldEditor. Its text control
        // then gets a fixed 150-pixel width hint rather than stretching.
        tempFieldEditor = (StringFieldEditor) oldPasswordEditor.getFieldEditor(group);
        tempFieldEditor.getControls(group);
        GridData gridData = new GridData(GridData.BEGINNING);
        gridData.widthHint = 150;
        tempFieldEditor.getTextControl().setLayoutData(gridData);

        Composite buttonInfo;
        buttonInfo = new Composite(group, SWT.NONE);
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        // Spanning both columns puts the buttons on their own row beneath the password field.
        gridData.horizontalSpan = 2;
        buttonInfo.setLayoutData(gridData);

        RowLayout buttonRowLayout = new RowLayout();
        buttonRowLayout.marginLeft = 50;
        buttonRowLayout.spacing = 5;
        buttonInfo.setLayout(buttonRowLayout);
        widgetSettings.setupControl(buttonInfo);

        // OK Button
        Button okbutton = new Button(buttonInfo, widgetSettings.getStyle("Button.Style"));
        widgetSettings.setupControl(okbutton);
        okbutton.setText("&OK");
        RowData rowData = new RowData();
        rowData.width = 115;
        okbutton.setLayoutData(rowData);
        okbutton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                okPressed();
            }
        });
        // Pressing Enter in the dialog fires OK, so it runs the same validation as a click.
        shell.setDefaultButton(okbutton);

        // Cancel button
        Button cancelBtn = new Button(buttonInfo, widgetSettings.getStyle("Button.Style"));
        widgetSettings.setupControl(cancelBtn);
        cancelBtn.setText("Can&cel");
        rowData = new RowData();
        rowData.width = 50;
        cancelBtn.setLayoutData(rowData);
        cancelBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Disposing without touching confirmed means a cancelled dialog always reports
                // false from isConfirmed.
                shell.dispose();
                event.doit = true;
            }
        });

        return group;
    }

    /**
     * Authenticates login entry
     */
    public void okPressed() {
        String confirmPassword = oldPasswordEditor.getValue().toString();
        org.brinorel.qms.security.manager.SecurityManager securityManager = org.brinorel.qms.security.manager.SecurityManager
                .newInstance();
        // Sized for the four entries below.
        Map<String, FormData> authParams = new HashMap<String, FormData>(5);
        authParams.put("APPLICATION_PERSPECTIVE_ID", new FormData(new SingleData(perspectiveId,
                DataTypes.Type.String)));
        authParams.put("LOGIN_USER_ID", new FormData(new SingleData(user.getId(), DataTypes.Type.String)));
        // The stored password is decrypted and sent in plain form alongside the typed entry, so
        // the validator can compare the two.
        authParams.put("ORIG_PASSWORD", new FormData(new SingleData(securityManager.decrypt(user.getPassword()),
                DataTypes.Type.String)));
        authParams.put("LOGIN_OLD_PASSWORD", new FormData(new SingleData(confirmPassword, DataTypes.Type.String)));
        // A true result means the entry failed validation. The shell stays open so the user can try again.
        if (processLoginFields(authParams)) {
            return;
        }
        // Reached only when processLoginFields returns false, which means an empty result map.
        confirmed = true;

        shell.close();
    }

    /**
     * Returns true when validation produced errors, which are then shown to the user, or when it
     * failed with a SecurityException or an ExpressionEngineException, which is logged unless of
     * INFO severity. An empty result map returns false.
     */
    private boolean processLoginFields(Map<String, FormData> params) {
        try {
            Map<String, List<ValidationError>> results = org.brinorel.qms.security.manager.SecurityManager.newInstance()
                    .validateUser(perspectiveId, params);

            if (results.isEmpty()) {
                return false;
            }

            ISession session = SessionManager.newInstance().getSession(perspectiveId);
            String enable508 = (String) session.getAttribute("enable508features");
            // StringUtils.equals handles null, so a missing attribute takes the else branch. In
            // the accessibility branch the shell is hidden while the error dialog is up, then
            // shown again and forced active.
            if (StringUtils.equals(enable508, Boolean.TRUE.toString())) {
                shell.setVisible(false);
                String errors = SecurityGUIUtil.formatValidationResults(results);
                // Clears the default window image before the error dialog opens.
                Window.setDefaultImage(null);
                MessageDialog.openError(shell, "Error(s)", errors);
                shell.setVisible(true);
                shell.forceActive();
            } else {

                String errors = SecurityGUIUtil.formatValidationResults(results);
                Window.setDefaultImage(null);
                MessageDialog.openError(shell, "Error(s)", errors);
            }

            PasswordEditor editor = null;

            // The field is cleared and refocused only when an error is keyed to
            // LOGIN_OLD_PASSWORD; errors under other keys leave the entry as typed.
            if (results.containsKey("LOGIN_OLD_PASSWORD")) {
                if (oldPasswordEditor != null) {
                    oldPasswordEditor.setValue("");
                    editor = oldPasswordEditor;
                }
            }
            if (editor != null) {
                editor.getFieldEditor(null).setFocus();
            }

            return true;
        } catch (ExpressionEngineException e) {
            // Exceptions of INFO severity are not reported, but the entry is still not confirmed.
            if (!e.getSeverity().equals(ExpressionEngineException.Severity.INFO)) {
                ExceptionHandler.handleException(e, false);
                return true;
            }
        } catch (org.brinorel.qms.security.SecurityException e) {
            ExceptionHandler.handleException(e, false);
            return true;
        }
        return true;
    }

    /**
     * Lets the owning dialog set or replace the perspective before createControl reads the
     * session.
     */
    public void setPerspectiveId(String perspectiveId) {
        this.perspectiveId = perspectiveId;
    }

    public void setShell(Shell shell) {
        this.shell = shell;
    }

    @Override
    public void dispose() {
        // The null check means a second dispose skips the editor. Dropping the user keeps its
        // password data from outliving the form.
        if (oldPasswordEditor != null) {
            oldPasswordEditor.dispose();
            oldPasswordEditor = null;
        }
        user = null;
        super.dispose();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Lets a caller reset the flag, for example before reusing the form.
     */
    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

}

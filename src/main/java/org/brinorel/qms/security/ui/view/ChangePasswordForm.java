/*
 * Builds an SWT password-change form inside a shell supplied by the caller, and runs its
 * Change/Continue and Cancel flows. createControl must run first, because it loads the session
 * user and creates the editors that the other methods read. okPressed packs the user's details and
 * the typed passwords into a keyed map and validates them through processLoginFields. If the user
 * has no security questions, it opens SecurityQuestionsDialog first, then changes the password and
 * closes the shell. cancelPressed either closes the shell, or asks for confirmation and may log
 * the user out.
 */
package org.brinorel.qms.security.ui.view;

import com.eldano.qutf.security.ui.i18n.internal.Messages;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.brinorel.qms.edit.engine.data.ValidationError;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.expression.engine.data.DataTypes.Type;
import org.brinorel.qms.expression.engine.data.SingleData;
import org.brinorel.qms.expression.engine.exception.ExpressionEngineException;
import org.brinorel.qms.form.validation.FormData;
import org.brinorel.qms.security.SecurityException;
import org.brinorel.qms.security.dao.IUser;
import org.brinorel.qms.security.manager.SecurityManager;
import org.brinorel.qms.security.ui.action.LogoutAction;
import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;
import org.brinorel.qms.ui.forms.DefaultForm;
import org.brinorel.qms.ui.model.attribute.editor.PasswordEditor;
import org.brinorel.qms.ui.model.attribute.editor.StringFieldEditor;
import org.brinorel.qms.ui.widget.IWidgetSettings;
import org.brinorel.qms.util.LogUtils;

public class ChangePasswordForm extends DefaultForm {

	/**
	 * The caller's shell, set through the constructor or setShell. This form hides, shows, closes
	 * or disposes it depending on the outcome.
	 */
	private Shell		shell;

	private FormToolkit	kit				= null;
	/**
	 * Key used for session lookups, validation, security-questions and logout calls.
	 */
	private String		perspectiveId;
	/**
	 * Stays null unless createControl decides to show the old-password field; okPressed and
	 * processLoginFields test for null before using it.
	 */
	private PasswordEditor	oldPasswordEditor;
	private PasswordEditor	newPasswordEditor;
	private PasswordEditor	newPasswordConfirmationEditor;
	/**
	 * Loaded from the session attribute "USER" in createControl, so it is null until that method
	 * runs.
	 */
	private IUser		user			= null;
	/**
	 * When true, the old-password field is hidden, Cancel logs out without asking, and a lone lock
	 * error makes processLoginFields return -2.
	 */
	private boolean		forgotPassword	= false;
	/**
	 * Set by okPressed when the security questions were not completed; it switches cancelPressed
	 * to the security-questions message and reverses the meaning of its buttons.
	 */
	private boolean		isCancelPressedInHintQuestion	= false;

	public ChangePasswordForm() {
		super();
	}

	public ChangePasswordForm( Shell parentShell, String perspectiveId ) {
		super();
		this.shell = parentShell;
		this.perspectiveId = perspectiveId;

	} // ChangePasswordForm

	/**
	 * True only for a non-null, non-empty question list; needs user loaded by createControl.
	 */
	private boolean userHasSecurityQuestions() {
		if( user.getSecurityQuestions() == null || user.getSecurityQuestions().size() == 0 )
			return false;
		else
			return true;
	}

	/**
	 * @param composite
	 * @param settings
	 * @return
	 */

	public Control createControl( Composite composite, IWidgetSettings settings ) {
		// An outer one-column composite holds the instruction label, then a two-column group of
		// label/text pairs and a button row; the group, not the outer composite, is returned.
		final Composite comp = new Composite( composite, settings.getStyle( "Composite.Style" ) );
		comp.getShell().getAccessible().addAccessibleListener( new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				e.result = Messages.ChangePasswordForm_accessibility_password_AccessibleEvent_message;

			}
		} );
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		comp.setLayout( gl );




		settings.setupControl( comp );
		// Toolkit kept in a field so dispose can release it.
		kit = new FormToolkit( comp.getDisplay() );

		ISession session = SessionManager.newInstance().getSession( perspectiveId );
		Label label = kit.createLabel( comp, Messages.ChangePasswordForm_accessibility_password_Label_message );
		label.getAccessible().addAccessibleListener( new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				e.result = Messages.ChangePasswordForm_accessibility_password_AccessibleEvent_message;
			}
		} );
		GridData gd = new GridData( GridData.BEGINNING );
		gd.widthHint = 470;
		label.setLayoutData( gd );

		Composite group = new Composite ( comp, settings.getStyle( "Composite.Style" ) );

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginBottom = 15;
		layout.marginLeft = 30;
		layout.marginRight = 30;
		group.setLayout( layout );
		settings.setupControl( group );


		// Must be read before the old-password check and before userHasSecurityQuestions is called
		// below.
		user =	( IUser ) session.getAttribute( "USER" );

		StringFieldEditor tempFieldEditor = null;

		if( !forgotPassword ) {
			// The old-password field appears only when the stored password differs from the
			// encrypted user id; otherwise no LOGIN_OLD_PASSWORD entry is sent to validation.
			if( !SecurityManager.newInstance().encrypt( user.getId() ).equals( user.getPassword() ) ) {
				oldPasswordEditor = new PasswordEditor( settings );
				oldPasswordEditor.setLabelText( Messages.ChangePasswordForm_oldPassword_PasswordEditor_Label_text );
				tempFieldEditor = ( StringFieldEditor ) oldPasswordEditor.getFieldEditor( group );
				// Places the editor's label and text into the group's two columns.
				tempFieldEditor.getControls( group );

				GridData gridData = new GridData( GridData.BEGINNING );
				gridData.widthHint = 150;
				tempFieldEditor.getTextControl().setLayoutData( gridData );

				tempFieldEditor.getAccessible().addAccessibleListener( new AccessibleAdapter() {
					public void getName(AccessibleEvent e) {
						e.result = Messages.ChangePasswordForm_accessibility_oldPassword_PasswordTextEditor_AccessibleEvent_message;
					}
				} );

			}
		}

		newPasswordEditor = new PasswordEditor( settings );
		newPasswordEditor.setLabelText( "New Password" );
		tempFieldEditor = ( StringFieldEditor ) newPasswordEditor.getFieldEditor( group );
		tempFieldEditor.getControls( group );

		GridData gridData = new GridData( GridData.BEGINNING );
		gridData.widthHint = 150;
		tempFieldEditor.getTextControl().setLayoutData( gridData );
		tempFieldEditor.getAccessible().addAccessibleListener( new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				e.result = Messages.ChangePasswordForm_accessibility_newPassword_PasswordTextEditor_AccessibleEvent_message;
			}
		} );

		newPasswordConfirmationEditor = new PasswordEditor( settings );
		newPasswordConfirmationEditor.setLabelText( Messages.ChangePasswordForm_confirmNewPassword_PasswordEditor_Label_text );
		tempFieldEditor = ( StringFieldEditor ) newPasswordConfirmationEditor.getFieldEditor( group );
		tempFieldEditor.getControls( group );

		gridData = new GridData( GridData.BEGINNING );
		gridData.widthHint = 150;
		tempFieldEditor.getTextControl().setLayoutData( gridData );
		tempFieldEditor.getAccessible().addAccessibleListener( new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				e.result = Messages.ChangePasswordForm_accessibility_confirmNewPassword_PasswordTextEditor_AccessibleEvent_message;
			}
		} );

		String changePwdButtonTitle = "&Change Password";
		// Without security questions the button reads Continue, since okPressed will open the
		// questions dialog before changing the password.
		if( !userHasSecurityQuestions() )
			changePwdButtonTitle = "&Continue";
		Composite buttonInfo = kit.createComposite( group, SWT.NONE );
		gridData = new GridData( GridData.HORIZONTAL_ALIGN_FILL );
		// The button row spans both columns of the group.
		gridData.horizontalSpan = 2;
		buttonInfo.setLayoutData ( gridData );
		RowLayout buttonRowLayout = new RowLayout();
		buttonRowLayout.marginLeft = 50;
		buttonRowLayout.spacing = 5;
		buttonInfo.setLayout( buttonRowLayout );
		settings.setupControl( buttonInfo );

		Button changePwdButton = kit.createButton( buttonInfo, changePwdButtonTitle, settings.getStyle( "Button.Style" ) );
		settings.setupControl( changePwdButton );
		RowData rowData = new RowData();
		rowData.width = 115;
		changePwdButton.setLayoutData( rowData );

		changePwdButton.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				okPressed();
			}
		} );

		// Making it the default button lets the Enter key trigger okPressed too.
		shell.setDefaultButton( changePwdButton );

		Button cancelBtn = kit.createButton( buttonInfo, "C&ancel", settings.getStyle( "Button.Style" ) );
		settings.setupControl( cancelBtn );
		rowData = new RowData();
		rowData.width = 50;
		cancelBtn.setLayoutData( rowData );

		cancelBtn.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected( SelectionEvent e ) {
				// In forgot-password mode Cancel logs out at once and disposes the shell without
				// asking.
				if( forgotPassword ) {
					LogoutAction logoutAction = new LogoutAction();
					logoutAction.setForcedLogout( false );
					logoutAction.run( perspectiveId );
					e.doit = true;
					shell.dispose();
				} else {

					ISession session = SessionManager.newInstance().getSession( perspectiveId );
					String enable508 = ( String ) session.getAttribute( "enable508features" );
					// When the session's "enable508features" attribute is "true", the form is
					// hidden while cancelPressed shows its dialog and is reactivated afterwards; a
					// missing attribute compares as not equal.
					if( StringUtils.equals( enable508, Boolean.TRUE.toString() ) ) {
						shell.setVisible( false );
						e.doit = cancelPressed();
						shell.setVisible( true );
						shell.forceActive();
					} else {
						e.doit = cancelPressed();
					}
				}

			}
		} );

		return group;
	}

	/**
	 * Returns false when the dialog should stay open.
	 */
	public boolean cancelPressed() {
		// Asks for confirmation only when the password expires today or earlier, or (outside
		// forgot-password mode) the stored password equals the encrypted user id; otherwise it
		// just disposes the shell and returns true. For example, an expiry date of yesterday with
		// OK pressed disposes the shell, logs out and returns true.
		Date today = new Date();
		// Dereferenced below, so the user must have an expiration date.
		Date expireDate = user.getExpirationDate();
		String msgLineTwo = "";

		if( isCancelPressedInHintQuestion ) {
			msgLineTwo = Messages.ChangePasswordForm_cancelPressed_noSecurityQuestions_message;

		} else {
			msgLineTwo = Messages.ChangePasswordForm_cancelPressed_noPassword_message;
		}
		// isSameDay makes a password that expires today count as expired.
		if( ( expireDate.before( today ) || DateUtils.isSameDay( expireDate, today ) ) ||
				( !forgotPassword && SecurityManager.newInstance().encrypt( user.getId() ).equals( user.getPassword() ) ) ) {
			String msg = Messages.ChangePasswordForm_cancelPressed_changePasswordAccess_message;
			msg += msgLineTwo;
			boolean result = MessageDialog.openConfirm( shell, "Change Password", msg );
			// After the security questions, the buttons are reversed: OK returns false to keep
			// editing, and Cancel disposes the shell and logs out. The flag is cleared either way.
			if( isCancelPressedInHintQuestion ) {
				if( result  ) {
					isCancelPressedInHintQuestion = false;
					return false;
				} else {
					shell.dispose();
					LogoutAction la = new LogoutAction();
					la.setForcedLogout( false );
					la.run();
					la = null;
					isCancelPressedInHintQuestion = false;
				}
			} else {
				if( result ) {
					shell.dispose();
					LogoutAction la = new LogoutAction();
					la.setForcedLogout( false );
					la.run();
					la = null;
				} else return false;
			}

		} else {
			shell.dispose();
		}
		return true;
	}

	/**
	 * for OK button and Enter key
	 */
	public void okPressed() {
		// toString is called on both values, so the editors must hold non-null values.
		String password        = newPasswordEditor.getValue().toString();
		String confirmPassword = newPasswordConfirmationEditor.getValue().toString();

		SecurityManager securityManager = SecurityManager.newInstance();

		// Keys name the fields; validation results come back under the same keys, which
		// processLoginFields uses to decide which editors to clear.
		Map<String, FormData> authParams = new HashMap<String, FormData>( 5 );
		authParams.put( "APPLICATION_PERSPECTIVE_ID", new FormData( new SingleData( perspectiveId, Type.String ) ) );
		authParams.put ("LOGIN_USER_ID", new FormData (new SingleData (user.getId(), Type.String ) ) );
		authParams.put ("LOGIN_FIRST_NAME", new FormData (new SingleData (user.getFirstName(), Type.String ) ) );
		authParams.put ("LOGIN_LAST_NAME", new FormData (new SingleData (user.getLastName(),  Type.String ) ) );
		authParams.put ("LOGIN_EMAIL_ID", new FormData (new SingleData (user.getEmail(),  Type.String ) ) );

		if( oldPasswordEditor != null ) {
			authParams.put ("LOGIN_OLD_PASSWORD", new FormData (new SingleData (oldPasswordEditor.getValue().toString(), Type.String ) ) );
		}
		// The decrypted stored password is passed along with the typed entries for validation.
		authParams.put ("ORIG_PASSWORD", new FormData (new SingleData (securityManager.decrypt( user.getPassword() ), Type.String ) ) );
		authParams.put ("LOGIN_NEW_PASSWORD", new FormData (new SingleData (password, Type.String ) ) );
		authParams.put ("LOGIN_CONFIRM_NEW_PASSWORD", new FormData (new SingleData (confirmPassword, Type.String ) ) );

		int rc = processLoginFields( authParams );
		// Only -1 stops here; both 0 and -2 continue to the security-questions check and the
		// password change.
		if( rc == -1 ) return ;
		if( !userHasSecurityQuestions() ) {
			// The form is hidden while the modal security-questions dialog runs on the active
			// workbench shell.
			shell.setVisible( false );
			SecurityQuestionsDialog securityQuestionsDialog =
				new SecurityQuestionsDialog( perspectiveId, "Security Questions" );
			securityQuestionsDialog.open( PlatformUI.getWorkbench().getDisplay().getActiveShell() );

			// security questions were not completed
			if( !securityQuestionsDialog.okForFurtherAction() ) {
				isCancelPressedInHintQuestion = true;
				// A true result means cancelPressed disposed the shell; false means the user chose
				// to stay, so the form is shown again with focus on the new password.
				if( cancelPressed() ) return;
				shell.setVisible ( true );
				shell.setFocus();
				newPasswordEditor.getFieldEditor( null ).setFocus();
				return;
			}


		}



		try {
			// On SecurityException the error is reported and the form stays open for another
			// attempt.
			securityManager.changePassword( perspectiveId, user, password, confirmPassword );
		} catch ( SecurityException s) {
			ExceptionHandler.handleException( s, "org.brinorel.qms.security.ui", true );
			return;
		}

		// The shell is closed only after a successful change.
		shell.close();
	} // okPressed

	/**
	 * @param params User data for login.
	 * @return -1 if errors were shown or the validation failed, -2 if the account is locked during a forgotten password change, 0 otherwise
	 */
	private int processLoginFields( Map<String, FormData> params ) {

		try {
			// Returns a map from field key to its error list; an empty map means every field
			// passed.
			Map<String,  List<ValidationError> > results = SecurityManager.newInstance().validateUser( perspectiveId, params );

			if( !results.isEmpty() ) {
				String errors = SecurityGUIUtil.formatValidationResults( results );
				Set<String>  keys = results.keySet();
				Iterator<String> it = keys.iterator();
				// Every error is scanned for the code this method logs as "is locked". -2 is
				// returned only when that code appears, the map has exactly one key and
				// forgotPassword is set. For example, {LOGIN_OLD_PASSWORD:[that error]} gives -2,
				// but adding a LOGIN_NEW_PASSWORD key leads to the error dialog and -1.
				while( it.hasNext() ) {
					List<ValidationError> valErrors = results.get( it.next() );
					Iterator<ValidationError> it2 = valErrors.iterator();
					while( it2.hasNext() ) {
						ValidationError err = it2.next();
						if( err.getCode().equals( "03960037" ) ) {
							LogUtils.log( "is locked", "pvw" );
							if( results.size() == 1 && forgotPassword ) {
								return -2;
							}
						}
					}
				}

				// The form is hidden while the error dialog shows, then made visible again.
				shell.setVisible( false );
				MessageDialog.setDefaultImage( null );
				MessageDialog.openError( shell, "Error(s)", errors );
				// Later checks overwrite editor, so focus goes first to the old password, then the
				// new, then the confirmation. A new-password error also clears the confirmation.
				// If no known key matched, focus falls back to the new-password editor.
				PasswordEditor editor = null;
				if( results.containsKey( "LOGIN_CONFIRM_NEW_PASSWORD" ) ) {
					newPasswordConfirmationEditor.setValue( "" );
					editor = newPasswordConfirmationEditor;
				}
				if( results.containsKey( "LOGIN_NEW_PASSWORD" ) ) {
					newPasswordEditor.setValue( "" );
					newPasswordConfirmationEditor.setValue( "" );
					editor = newPasswordEditor;
				}
				if( results.containsKey( "LOGIN_OLD_PASSWORD" ) && oldPasswordEditor != null ) {
					oldPasswordEditor.setValue( "" );
					editor = oldPasswordEditor;
				}
				shell.setVisible ( true );
				shell.setFocus();
				( editor != null ? editor : newPasswordEditor ).getFieldEditor( null ).setFocus();

				return -1;
			}
			return 0;
		} catch( ExpressionEngineException e1 ) {
			// Only non-INFO severities are reported, but the result is -1 in both cases.
			if( !e1.getSeverity().equals( ExpressionEngineException.Severity.INFO ) ) {
				ExceptionHandler.handleException( e1, false );
				return -1;
			}
			return -1;
		} catch( SecurityException e ) {
			ExceptionHandler.handleException( e, false );
			return -1;
		}
	}

	public void setPerspectiveId ( String perspectiveId ) {
		this.perspectiveId = perspectiveId;
	}

	public void setShell( Shell shell ) {
		this.shell = shell;
	}

	public void setForgotPassword( boolean forgotPassword ) {
		this.forgotPassword = forgotPassword;
	}

	/**
	 * Releases the editors and toolkit created by createControl and drops the user reference
	 * before the superclass cleanup.
	 */
	public void dispose() {
		if( oldPasswordEditor != null ) {
			oldPasswordEditor.dispose();
			oldPasswordEditor = null;
		}
		if( newPasswordEditor != null ) {
			newPasswordEditor.dispose();
			newPasswordEditor = null;
		}
		if( newPasswordConfirmationEditor != null ) {
			newPasswordConfirmationEditor.dispose();
			newPasswordConfirmationEditor = null;
		}

		if ( kit != null ) {
			kit.dispose();
		}

		if( user != null ) {
			user = null;
		}

		super.dispose();
	}


} // ChangePasswordForm

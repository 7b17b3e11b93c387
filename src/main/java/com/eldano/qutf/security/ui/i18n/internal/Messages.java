/*
 * Holds the localized texts of the security login, logout, password-change and security-question
 * screens in public static String fields. The static initializer has Eclipse NLS load the
 * properties bundle named by BUNDLE_NAME and assign each value to the field whose name matches its
 * key exactly, so renaming a field also means renaming its key in the bundle. Callers simply read
 * the fields, which are filled once when the class is first initialized; a field with no key in
 * the bundle gets an NLS missing-message placeholder instead of null.
 */
package com.eldano.qutf.security.ui.i18n.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle on the classpath; the _en suffix is part of the base
	 * name, so NLS searches for locale-suffixed variants of this name and falls back to this file
	 * itself.
	 */
	private static final String BUNDLE_NAME = "com.eldano.qutf.security.ui.i18n.internal.messages_en"; //$NON-NLS-1$

	/**
	 * Each field below is assigned by NLS.initializeMessages rather than in Java, so its value
	 * comes only from the bundle entry with the same name.
	 */
	public static String ChangePasswordDialog_changePassword_Shell_title;

	public static String ChangePasswordForm_accessibility_password_Label_message;

	public static String ChangePasswordForm_accessibility_password_AccessibleEvent_message;

	public static String ChangePasswordForm_oldPassword_PasswordEditor_Label_text;

	public static String ChangePasswordForm_accessibility_oldPassword_PasswordTextEditor_AccessibleEvent_message;

	public static String ChangePasswordForm_newPassword_PasswordEditor_Label_text;

	public static String ChangePasswordForm_accessibility_newPassword_PasswordTextEditor_AccessibleEvent_message;

	public static String ChangePasswordForm_confirmNewPassword_PasswordEditor_Label_text;

	public static String ChangePasswordForm_accessibility_confirmNewPassword_PasswordTextEditor_AccessibleEvent_message;

	public static String LoginDialog_text_Dialog_title;

	public static String LoginForm_loginId_StringEditor_label;

	public static String LoginForm_password_PasswordEditor_label;

	public static String LoginForm_login_Button_label;

	public static String LoginForm_cancel_Button_label;

	public static String LoginForm_forgotPassword_Button_label;

	public static String LoginForm_enableAccessibility_CheckboxEditor_label;

	public static String LoginForm_enableAccessibility_CheckboxEditor_message;

	public static String SecurityQuestionsDialog_title;

	public static String ShowLoginDialogHandler_logoutConfirmation_MessageDialog_message;

	public static String ShowLoginDialogHandler_logoutConfirmation_MessageDialog_title;

	public static String ShowLoginDialogHandler_failToLogOff_StatusReporter_message;

	public static String ChangePasswordForm_cancelPressed_noSecurityQuestions_message;

	public static String ChangePasswordForm_cancelPressed_noPassword_message;

	public static String ChangePasswordForm_cancelPressed_changePasswordAccess_message;

	public static String LoginFormLoginButtonSelectionAdapter_unableToValidateLogin_StatusReport_message;

	public static String LoginFormLoginButtonSelectionAdapter_passwordExpiredMessage_MessageTitle_message;

	public static String LoginFormLoginButtonSelectionAdapter_passwordExpiredMessage_MessageDialog_message;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}

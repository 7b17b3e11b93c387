/*
 * Builds an SWT login panel with user ID and password fields, Login, Cancel and Forgot Password
 * buttons and an accessibility checkbox, then drives authentication through the security manager.
 * Login and Forgot Password both pack the entered values into a map of FormData keyed by login
 * field names and pass it to processLoginFields, which returns a negative code on failure and sets
 * the shared flags disposeShell and passwordExpired that the callers read afterwards. The
 * accessibility choice lives in the static enable508Value string, seeded from a properties file,
 * copied into the session on each attempt and used after login to show or hide File menu items and
 * an action set. One key listener on the panel and both text fields tracks held keys to open reset
 * and restore dialogs.
 */
package org.brinorel.qms.security.ui.view;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.accessibility.AccessibleListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.brinorel.qms.edit.engine.data.ValidationError;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.expression.engine.data.DataTypes.Type;
import org.brinorel.qms.expression.engine.data.SingleData;
import org.brinorel.qms.expression.engine.exception.ExpressionEngineException;
import org.brinorel.qms.form.validation.FormData;
import org.brinorel.qms.product.Products;
import org.brinorel.qms.rcp.session.RCPSessionManager;
import org.brinorel.qms.rcp.util.IntroUtils;
import org.brinorel.qms.rcp.util.ProductUtil;
import org.brinorel.qms.security.actions.PasswordRotator;
import org.brinorel.qms.security.actions.TerminationChecker;
import org.brinorel.qms.security.dao.IUser;
import org.brinorel.qms.security.utils.Perspective;
import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;
import org.brinorel.qms.topic.util.DataModelUtil;
import org.brinorel.qms.ui.forms.DefaultForm;
import org.brinorel.qms.ui.model.attribute.editor.CheckBoxEditor;
import org.brinorel.qms.ui.model.attribute.editor.CheckBoxFieldEditor;
import org.brinorel.qms.ui.model.attribute.editor.PasswordEditor;
import org.brinorel.qms.ui.model.attribute.editor.PasswordFieldEditor;
import org.brinorel.qms.ui.model.attribute.editor.StringEditor;
import org.brinorel.qms.ui.model.attribute.editor.StringFieldEditorEx;
import org.brinorel.qms.ui.widget.IWidgetSettings;
import org.brinorel.qms.util.LogUtils;
import org.brinorel.qms.util.PerspectiveUtils;
import org.brinorel.qms.util.PropertiesUtil;

public class LoginForm extends DefaultForm {

    /**
     * Return codes of processLoginFields; any value below NO_ERROR means the attempt did not pass,
     * and callers tell a locked account apart from other failures by the two lock codes.
     */
    private static final int NO_ERROR = 0;
    private static final int EDIT_ERR_RETURNED = -1;
    private static final int EDIT_ERR_PASSWORD_LOCKED = -2;
    private static final int EDIT_ERR_SECURITY_QUESTION_LOCKED = -3;

	long lastKeyPress = System.currentTimeMillis();
	int otherKey = 0;
   int lastKey2 = 0;
   static final int TIME_LIMIT = 700;
   /**
    * Compared against KeyEvent.keyCode; SWT reports letter keys as lowercase character codes, so
    * KEY_J matches the J key with or without Shift.
    */
   static final int KEY_CNTL = SWT.CTRL;
   static final int KEY_ALT = SWT.ALT;
   static final int KEY_J = 'j';
   static final int KEY_R = 'r';
   static final int KEY_P = 'p';
   static final int KEY_TAB = SWT.TAB;
   /**
    * Held state of each chord key; each is cleared on release or right after a chord fires, so a
    * chord needs a fresh press to fire again.
    */
   private boolean altPressed = false;
   private boolean cntlPressed = false;
   private boolean jPressed = false;
   private boolean rPressed = false;
   
   final Products products = ProductUtil.getProducts();
   
   /**
    * Static, so the composite of the most recently built form is the one removeListeners passes to
    * getFieldEditor.
    */
   private static Composite group=null;
   /**
    * Holds "true" or "false" once createClientArea has run; okPressed and forgotPasswordPressed
    * call equals on it, so they depend on createClientArea having run first.
    */
   private static String enable508Value = null;
   /**
    * Codes of other keys currently held, stored as decimal strings; a chord fires only while this
    * list is empty, so Ctrl+Alt+J with an extra key held does nothing.
    */
   ArrayList<String> keysHit = new ArrayList<String>();

	private CheckBoxFieldEditor accessibilityFieldEditor;
	private CheckBoxEditor accessibilityEditor;
   private PasswordRotator passwordRotator = new PasswordRotator();

	KeyListener keyListener = new KeyListener() {
		public void keyReleased(KeyEvent e) {
     		// Releasing Ctrl or Alt empties keysHit entirely, so a key whose release went unseen
     		// cannot keep blocking chords after the modifiers are let go.
     		if (e.keyCode == KEY_ALT) {
     			altPressed = false;
     			keysHit.clear();
     		} else if (e.keyCode == KEY_CNTL) {
     			cntlPressed = false;
     			keysHit.clear();
     		} else if (e.keyCode == KEY_J) {
     			jPressed = false;
     		} else if (e.keyCode == KEY_R) {
     			rPressed = false;
     		} else {
     			// Same int-to-string conversion as in keyPressed, so the entry removed matches the
     			// one added; keyCode 97 becomes "97".
     			String key = new Integer(e.keyCode).toString();
     			if (keysHit.contains(key)) {
     				keysHit.remove(key);
     			}
     		}
		}
		
		public void keyPressed(KeyEvent e) {
			if (e.keyCode == KEY_ALT) {
				altPressed = true;
			} else if (e.keyCode == KEY_CNTL) {
				cntlPressed = true;
			} else if (e.keyCode == KEY_J) {
				jPressed = true;
			} else if (e.keyCode == KEY_R) {
				rPressed = true;
			} else if (e.keyCode == KEY_TAB) {
				// Tab in any listened control sends focus back to the user ID field and clears
				// disposeShell.
				userControl.setFocus();
				disposeShell = false;
			} else {
				 String key = new Integer(e.keyCode).toString();
				 if (!keysHit.contains(key)) {
					 keysHit.add(key);
				 }
			}
			// Ctrl+Alt+J with no other key held; every flag is cleared before the dialog opens, so
			// the same held keys cannot fire the chord again on the next key event.
			if (altPressed && cntlPressed && jPressed && keysHit.size() == 0) {
				altPressed = false;
	    		cntlPressed = false;
	    		jPressed = false;
	    		rPressed = false;
	    		resetAppAccountPressed();
			}
			// Ctrl+Alt+R, with the same clearing, opens the restore dialog instead.
			if (altPressed && cntlPressed && rPressed && keysHit.size() == 0) {
				altPressed = false;
	    		cntlPressed = false;
	    		jPressed = false;
	    		rPressed = false;
	    		restoreLocalDatabase();
			}
		}
   };
    	
	
	/**
	 * Hosts the form and is disposed after a completed login; it must be set, by constructor or
	 * setShell, before createClientArea, which makes the Login button its default.
	 */
	protected Shell shell;
	protected String perspectiveId;
	protected StringEditor usernameEditor;
	protected PasswordEditor passwordEditor;
	protected Control passwordControl;
	protected Control userControl;
    /**
     * Set by processLoginFields on every call; callers let an expired password through to the
     * change-password step instead of failing the login.
     */
    private boolean passwordExpired = false;
    private String passwordExpiredMessage = null;
    private IWidgetSettings settings;
    /**
     * Reset to true by processLoginFields and cleared on paths that should leave the login shell
     * open; forgotPasswordPressed disposes the shell at its end only while this is still true.
     */
    private boolean disposeShell = true;

	/**
	 * Leaves shell and perspectiveId null; setShell and setPerspectiveId must be called before
	 * createClientArea or any login attempt.
	 */
	public LoginForm() {
      super();
   }
	
	public LoginForm(Shell parentShell, String perspectiveId) {
		shell = parentShell;
		this.perspectiveId = perspectiveId;
	}
	
	public Control createClientArea(Composite composite, IWidgetSettings widgetSettings) {
		settings = widgetSettings;
		// The key listener goes on the outer composite and on both text fields, so chords are seen
		// wherever focus sits.
		composite.addKeyListener(keyListener);
		
		//create the group to contain the rest of the controls
		  group= new Composite(composite, widgetSettings.getStyle("Composite.Style"));
		
		GridLayout layout = new GridLayout();
		// Two columns, so each field editor lays out as a label followed by its control on one
		// row.
		layout.numColumns = 2;
		layout.marginTop = 15;
		layout.marginLeft = 50;
		group.setLayout(layout);
		widgetSettings.setupControl(group);

		//username
		usernameEditor = new StringEditor(widgetSettings);
		usernameEditor.setLabelText("User ID");
		// Validation runs when the field loses focus rather than on every keystroke.
		usernameEditor.setValidateStrategy(StringFieldEditor.VALIDATE_ON_FOCUS_LOST);
		StringFieldEditorEx usernameFieldEditor = (StringFieldEditorEx) usernameEditor.getFieldEditor(group);
		// Adds the editor's label and text controls into group; the text control is then sized to
		// 150 pixels wide.
		usernameFieldEditor.getControls(group);
		GridData gridData = new GridData(GridData.BEGINNING);
		gridData.widthHint = 150;
		usernameFieldEditor.getTextField().addKeyListener(keyListener);
		userControl = usernameFieldEditor.getTextControl();
		userControl.setLayoutData(gridData);
		usernameFieldEditor.setFocus();
		
		//password   
		passwordEditor = new PasswordEditor(widgetSettings);
		passwordEditor.setLabelText("Password");
		passwordEditor.setValidateStrategy(StringFieldEditor.VALIDATE_ON_FOCUS_LOST);
		PasswordFieldEditor passwordFieldEditor = (PasswordFieldEditor) passwordEditor.getFieldEditor(group);
		passwordFieldEditor.getControls(group);
		gridData = new GridData(GridData.BEGINNING);
		gridData.widthHint = 150;
		passwordFieldEditor.getTextField().addKeyListener(keyListener);
		passwordControl = passwordFieldEditor.getTextControl();
		passwordControl.setLayoutData(gridData);
   
      //create our button bar
		Composite buttonInfo = new Composite(group, settings.getStyle("Composite.Style"));
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		// Spanning both columns puts the button bar on its own full row under the fields.
		gridData.horizontalSpan = 2;
		buttonInfo.setLayoutData(gridData);

		RowLayout buttonRowLayout = new RowLayout();
		buttonRowLayout.spacing = 5;
		buttonInfo.setLayout(buttonRowLayout);
		widgetSettings.setupControl(buttonInfo);
		
		//create the login button
      Button loginButton = new Button(buttonInfo, settings.getStyle("Button.Style"));
      // The ampersand makes L the mnemonic, so Alt+L presses Login.
      loginButton.setText("&Login");
      RowData rowData = new RowData();
      rowData.width = 60;
      loginButton.setLayoutData(rowData);
      
      // Overwrites the static Perspective.ID when the active product matches a fixed name, which
      // changes that value for every other reader of it.
      if (ProductUtil.getActiveProduct().equals("jRaven"))
    	  Perspective.ID = "org.brinorel.cart.perspective";
      
		loginButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				okPressed();
			}
		});
		// Pressing Enter anywhere in the shell triggers Login.
		shell.setDefaultButton(loginButton);
		
		//create the cancel button
		Button cancelBtn = new Button(buttonInfo, settings.getStyle("Button.Style"));
		cancelBtn.setText("Can&cel");
		rowData = new RowData();
		rowData.width = 50;
		cancelBtn.setLayoutData(rowData);
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Cancelling detaches the key listener, disposes the login shell and then closes
				// the whole workbench, so cancel ends the application.
				removeListeners();
				shell.dispose();
				PlatformUI.getWorkbench().close();
			}
		});
		
		//create the Forgot password button
		Button forgotPasswordButton = new Button(buttonInfo, settings.getStyle("Button.Style"));
		forgotPasswordButton.setText("&Forgot Password");
		rowData = new RowData();
		rowData.width = 100;
		forgotPasswordButton.setLayoutData(rowData);
		forgotPasswordButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				forgotPasswordPressed();
			}
		});
		
		//create the accessibility checkbox next
        AccessibleListener accessibleListener = new AccessibleAdapter() {
        	@Override
        	public void getName(AccessibleEvent event)
        	{
        	    event.result = "Enable Accessibility Features";
        	}    
        };
        accessibilityEditor = new CheckBoxEditor(widgetSettings);
        accessibilityEditor.setLabelText("Enable &Accessibility Features");
        accessibilityFieldEditor = (CheckBoxFieldEditor) accessibilityEditor.getFieldEditor(group);
        // Relies on this editor returning at least two controls: index 0 gets the layout data and
        // index 1 gets its own accessible name.
        Control[] accessibleControls=accessibilityFieldEditor.getControls(group);
        accessibilityFieldEditor.setLabelText("");
        accessibilityFieldEditor.setAccessibleListener(accessibleListener);
        accessibilityFieldEditor.getAccessible().addAccessibleListener(accessibleListener);
        Accessible accessible = accessibleControls[1].getAccessible();
        accessible.addAccessibleListener(
        		new AccessibleAdapter() {
                    @Override
                    public void getName(AccessibleEvent e) {
                      super.getName(e);
                      e.result = "Enable Accessibility Features";
                    }        		

        		}
        	);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.BEGINNING;
        accessibleControls[0].setLayoutData(gridData);
        //read from config file here if needed.
        boolean enable508 = checkConfigFile();
        if (enable508)
        	enable508Value="true";
        else
        	enable508Value="false";
        
        accessibilityEditor.setValue(enable508);
    	// Keeps enable508Value and the properties file in step with later checkbox changes.
    	accessibilityEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
        
    	// Shift+Tab from the user field jumps to the accessibility checkbox
    	userControl.addListener(SWT.KeyDown, new Listener(){
      		public  void handleEvent(Event e){
      			// Exact match on the state mask, so Ctrl+Shift+Tab or Alt+Shift+Tab is ignored.
      			if (e.stateMask == SWT.SHIFT){
      				if (e.keyCode == KEY_TAB){
      					accessibilityFieldEditor.getFocusControl().setFocus();
      				}
      			}
      		}
      	});
        
    	return group;
	}    	

	/**
	 * Opens the same dialog class as restoreLocalDatabase; the two differ only in title and the
	 * function string passed in.
	 */
	private void resetAppAccountPressed() {
		ResetJravenDialog dialog = new ResetJravenDialog(perspectiveId, "Reset System password");
		dialog.setFunction("reset");
		dialog.open(shell);
   }

   private void restoreLocalDatabase() {
		ResetJravenDialog dialog = new ResetJravenDialog(perspectiveId, "Restore Database");
		dialog.setFunction("restore");
		dialog.open(shell);
   }

	/**
	 * Runs a two-pass recovery: first the user ID alone is validated, with lock codes accepted,
	 * then the user must have security questions and answer them, then the stored password is
	 * decrypted and validated again so the normal login checks run before a forced password
	 * change. Any failure shows a message and returns with the login shell left open.
	 */
	public void forgotPasswordPressed() {
		ISession session = SessionManager.newInstance().getSession(perspectiveId);
    		// These flags go into the session before validation so the code called below can read
    		// them.
    		session.setAttribute("enable508features",enable508Value);
    		Boolean client=new Boolean(DataModelUtil.isClient());
      	session.setAttribute("client", client);
      	
     	// Any path that must keep the login shell open sets this false before the final check at
     	// the end.
     	disposeShell=true;
     	
	   String username = usernameEditor.getValue().toString().trim();
		// A blank or whitespace-only user ID stops here before any call to the security manager.
		if (username.isEmpty()){
			int icon = SWT.ICON_INFORMATION;
			// With accessibility on, the message box is shown without an icon.
			if (enable508Value.equals("true"))
				icon = SWT.NONE;
			MessageBox mb = new MessageBox(shell, icon | SWT.OK);
			mb.setText("Forgot Password Error");
			mb.setMessage("Please enter a valid User ID.");
			mb.open();
			return;
		}
		// No LOGIN_PASSWORD entry, so this first pass validates with the user ID and perspective
		// only.
		Map<String, FormData> params = new HashMap<String, FormData>(2);
		params.put("APPLICATION_PERSPECTIVE_ID", new FormData(
				new SingleData(perspectiveId, Type.String)));
		params.put("LOGIN_USER_ID", new FormData(
				new SingleData(username, Type.String)));
		SessionManager.newInstance().getSession(perspectiveId).setAttribute("LOGIN_AUTH_REQUEST", 
				new Boolean(true));

		try{
			// Wait cursor for the whole recovery; the finally block restores the arrow on every
			// exit, including each return.
			shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
			boolean locked = false;
			int rc = processLoginFields(params, true);
			// A lock code is not treated as an error here: it is remembered in locked so the
			// second pass can ask to unlock, while any other negative code is reported as an
			// invalid user ID.
			if (rc < 0){
				if (rc == EDIT_ERR_PASSWORD_LOCKED || rc == EDIT_ERR_SECURITY_QUESTION_LOCKED)
					locked = true;
				else {
					int icon = SWT.ICON_INFORMATION;
					if (enable508Value.equals("true"))
						icon = SWT.NONE;
					MessageBox mb = new MessageBox(shell, icon | SWT.OK);
					mb.setText("Forgot Password Error");
					mb.setMessage("The User ID you have entered is not valid. Please enter a valid User ID.");
					mb.open();
						return;
				}
			}
			org.brinorel.qms.security.manager.SecurityManager manager = org.brinorel.qms.security.manager.SecurityManager.newInstance();
			IUser user = manager.getUser(perspectiveId, username); 
			
			if (user != null){
				TerminationChecker checker = new TerminationChecker();
				checker.checkTermination(user);

				// A user with no security questions cannot recover a password; the form is cleared
				// and the login shell stays open.
				if (user.getSecurityQuestions() == null || 
						user.getSecurityQuestions().size() <= 0){
					MessageDialog.openError(shell, "Access Denied", "Access Denied");
	   				usernameEditor.setValue(null);
	   				passwordEditor.setValue(null);
	   				userControl.setFocus();
	   				disposeShell=false;
	   				return;
				}
				else{
					SecurityQuestionsDialog dialog = new SecurityQuestionsDialog(
							perspectiveId, "Security Questions", user);
					
					dialog.open(shell);
					if (dialog.okForFurtherAction()){						
						// The stored password is decrypted and validated like a typed one, so
						// processLoginFields runs its full check, including the expiry test,
						// without the user entering it.
						String password = manager.decrypt(user.getPassword());
						Map<String, FormData> authParams = new HashMap<String, FormData>(5);
						authParams.put("APPLICATION_PERSPECTIVE_ID", new FormData(
								new SingleData(perspectiveId, Type.String)));
						authParams.put("LOGIN_USER_ID", new FormData(
								new SingleData(username, Type.String)));
						authParams.put("LOGIN_PASSWORD", new FormData(
								new SingleData(password, Type.String)));
						SessionManager.newInstance().getSession(perspectiveId).setAttribute("LOGIN_AUTH_REQUEST", 
								new Boolean(true));
						// Added only when the first pass found a lock; the entry's value is its
						// own key name.
						if (locked)
							authParams.put("UNLOCKING_ACCOUNT", 
									new FormData(new SingleData("UNLOCKING_ACCOUNT", Type.String)));
						rc = processLoginFields(authParams, true);
						// A lock result on the second pass is turned into success by putting the
						// user into the session directly, so the change-password step still runs.
						if (rc == EDIT_ERR_PASSWORD_LOCKED || rc == EDIT_ERR_SECURITY_QUESTION_LOCKED){
							session.setAttribute("USER", user);
							rc = NO_ERROR;
						}
						
						// Continues on NO_ERROR or on an expired password, which comes back as
						// EDIT_ERR_RETURNED with passwordExpired set; any other failure returns
						// here.
						if (rc != NO_ERROR && !passwordExpired)
							return;
						else
						{
							ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(perspectiveId);
							changePasswordDialog.setForgotPassword(true);
							changePasswordDialog.open(shell);
							// A USER in the session after the dialog means the login completed: a
							// previously locked account has its password rotated and the
							// perspective opens; otherwise the intro is shown again.
							if (session != null && session.getAttribute("USER") != null){
								if (locked)
									passwordRotator.rotatePassword(user.getId(), user);
								IntroUtils.closeIntro();
								PerspectiveUtils.showPerspective(perspectiveId);
							}
							else{
								IntroUtils.closeIntro();
								IntroUtils.showIntro();
							}
						}
					}
					else {
	   					// Declined or failed answers clear both fields and return, leaving the
	   					// login shell open.
	   					usernameEditor.setValue(null);
	   					passwordEditor.setValue(null);
	   					userControl.setFocus();
	   					return;
					}
				}
			}
		}
		catch(org.brinorel.qms.security.SecurityException se){
			MessageDialog.openError(shell, "Access Denied", se.getMessage());
			return;
		}
		catch(Exception e){
			ExceptionHandler.handleException(e, true);
			return;
		}
		finally {
			shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		}
		// Reached only when no branch returned early; the shell closes unless a step cleared
		// disposeShell.
		if (disposeShell){
			disposeShell=true;
			shell.dispose();
		}
	}

	/**
	 * Validates the typed credentials; a negative code returns with the shell open unless the
	 * password is merely expired. On success it zeroes the lock counters, opens the perspective,
	 * disposes the login shell, offers a password change and applies the accessibility menu state.
	 */
	public void okPressed() {
		// if the form does not pass validation, alert via message box...
		String username = usernameEditor.getValue().toString().trim();
		// The password is trimmed too, so leading or trailing spaces never reach validation.
		String password = passwordEditor.getValue().toString().trim();
		Map<String, FormData> authParams = new HashMap<String, FormData>(5);
		authParams.put("APPLICATION_PERSPECTIVE_ID", new FormData(
				new SingleData(perspectiveId, Type.String)));
		authParams.put("LOGIN_USER_ID", new FormData(
				new SingleData(username, Type.String)));
		authParams.put("LOGIN_PASSWORD", new FormData(
				new SingleData(password, Type.String)));
		SessionManager.newInstance().getSession(perspectiveId).setAttribute("LOGIN_AUTH_REQUEST", 
				new Boolean(true));

      ISession session = SessionManager.newInstance().getSession(perspectiveId);
      session.setAttribute("enable508features",enable508Value);
      // The flag is also stored in the RCP session map, alongside the perspective session.
      RCPSessionManager.newInstance().getCurrentSession().put("enable508features",enable508Value);
      Boolean client=new Boolean(DataModelUtil.isClient());
      session.setAttribute("client", client);
		
		try{
			shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));					
			
			int rc = processLoginFields(authParams, false);
			
			// An expired password still logs in: rc is -1 but passwordExpired is true, and
			// checkChangePassword later forces the change.
			if (rc < 0 && !passwordExpired)
				return;
			else
				{
            // Reset the user's lock counters after a successful login
            org.brinorel.qms.security.manager.SecurityManager manager = org.brinorel.qms.security.manager.SecurityManager.newInstance();
            IUser user = manager.getUser(perspectiveId, username);
            if(user!=null)
            {
               // Saves only when a counter is nonzero, so a clean account causes no write; lock
               // counter 2 and question counter 0 become 0 and 0 and are saved.
               if (user.getLockCounter()!=0 || user.getSecurityQuestionLockCounter()!=0)
               {
                  user.setLockCounter(0);
                  user.setSecurityQuestionLockCounter(0);
                  org.brinorel.qms.security.manager.SecurityManager.newInstance().save(perspectiveId,user);
                  
               }
               
            }
             
            IntroUtils.closeIntro();
				PerspectiveUtils.showPerspective(perspectiveId);
				}
		}
		catch(Exception e){
			// Any failure is reported, the password is cleared and focused, and the login shell
			// stays open.
			ExceptionHandler.handleException(e, true);
   			passwordEditor.setValue(null);
			passwordControl.setFocus();
			return;
		}
		finally {
			shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		}
		PlatformUI.getWorkbench().getDisplay().getActiveShell();
		removeListeners();
		shell.dispose();
		// A password equal to the user ID counts as first use; user "abc" with password "abc" gets
		// the change-password dialog.
		checkChangePassword(username.equals(password));
		toggleAccesibilityMenuItem();
		// With accessibility on the saved File menu items are restored; otherwise the workbench
		// shell is opened and the accessibility items are stripped.
		if (enable508Value.equals("true"))
			addAccessible();
		else {
   			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().open();
			removeAccessible();
		}	
	}

	/**
	 * Opens the change-password dialog when the password is first-use or expired; the expiry
	 * message is shown and logged only when it is not also first-use, so a first-time user sees
	 * just the dialog.
	 */
	protected void checkChangePassword(boolean firsttime) {
		boolean doChangePassword = firsttime || passwordExpired;
		if (doChangePassword){
			if (!firsttime && passwordExpired)
			{
				MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Password Expired", passwordExpiredMessage);
				LogUtils.log(passwordExpiredMessage, perspectiveId);
			}
			ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(perspectiveId);
			changePasswordDialog.open(PlatformUI.getWorkbench().getDisplay().getActiveShell());
		}
	}

	/**
	 * Calls validateUser; a non-empty result map means failure, shown in an error dialog unless
	 * forgot is set, and returned as a lock code when its only field holds one of two error codes,
	 * or as EDIT_ERR_RETURNED otherwise. An empty map leads to the expiry check on the session's
	 * USER. Both flags are reset first, so each call reports only its own outcome.
	 */
	protected int processLoginFields(Map<String, FormData> params, boolean forgot) throws org.brinorel.qms.security.SecurityException {
      int rc;
		try {
			disposeShell = true;
			passwordExpired = false;
			List<ValidationError> valErrors = null;
			Map<String, List<ValidationError>> results = org.brinorel.qms.security.manager.SecurityManager.newInstance().validateUser(perspectiveId, params);
			if (!results.isEmpty()) {
				String  enable508=null;
		   		// Forgot mode shows no dialog here because the caller shows its own message.
		   		if (!forgot){	
					ISession session = SessionManager.newInstance().getSession(perspectiveId);
		   			 enable508 = (String)session.getAttribute("enable508features");		   			
					if (StringUtils.equals(enable508, Boolean.TRUE.toString())){
						// With accessibility on, the login shell is hidden while the error dialog
						// is open, then shown and reactivated.
						shell.setVisible(false);
					    String errors = SecurityGUIUtil.formatValidationResults(results);
					    MessageDialog.setDefaultImage(null);
						MessageDialog.openError(shell, "Error(s)", errors);
						shell.setVisible(true);
						shell.forceActive();
					}
					else {
						String errors = SecurityGUIUtil.formatValidationResults(results);
						MessageDialog.setDefaultImage(null);
						MessageDialog.openError(shell, "Error(s)", errors);
					}
				}
                // An error on the password field clears it and gives it focus for retyping.
                if (results.containsKey("LOGIN_PASSWORD")) {
                   passwordEditor.setValue(null);
                   passwordControl.setFocus();
                }
				Set<String> keys = results.keySet();
		   		Iterator i = keys.iterator();
		   		while (i.hasNext()){
		   			String key = (String)i.next();
		   			valErrors = results.get(key);
		   			Iterator iter = valErrors.iterator();
		   			while (iter.hasNext()){
		   				ValidationError err = (ValidationError)iter.next();  
		   				// Lock codes count only when exactly one field has errors; errors on both
		   				// user ID and password give plain EDIT_ERR_RETURNED even if a lock code is
		   				// among them.
		   				if ("03960037".equals(err.getCode()) && results.size() == 1){
		   					return EDIT_ERR_PASSWORD_LOCKED; 
		   				}
		   				if ("03960040".equals(err.getCode()) && results.size() == 1){
		   					return EDIT_ERR_SECURITY_QUESTION_LOCKED; 
		   				}
		   			}
	   			
		   		}
		   		disposeShell = false;
		   		return EDIT_ERR_RETURNED;
			}

            // Now verify the user's password is not expired
            ISession session = SessionManager.newInstance().getSession(perspectiveId);
         
            // No USER in the session returns NO_ERROR but clears disposeShell, which keeps the
            // shell open at the end of forgotPasswordPressed.
            IUser user = (IUser) session.getAttribute("USER");
            if (user == null) {
            	disposeShell = false;
            	return NO_ERROR;
            }
            Date expirationDate = user.getExpirationDate();
            // A null expiration date never expires.
            if (expirationDate==null)
            {
            	return NO_ERROR;
            }
            Date today = new Date();
            // A password whose expiration date is today or earlier has expired
            if (expirationDate.before(today) ||  
        			DateUtils.isSameDay(expirationDate,today)) {
            	// Returned as a failure code with passwordExpired set; a date earlier on the same
            	// day, such as this morning, also counts through isSameDay.
            	passwordExpiredMessage = "Password has expired. Please change password now.";
               passwordExpired = true;
               return EDIT_ERR_RETURNED;
            }
            return NO_ERROR;
		}
		catch(ExpressionEngineException e){
			// INFO severity yields the failure code silently, without the handler or any change to
			// disposeShell.
			if(!e.getSeverity().equals(ExpressionEngineException.Severity.INFO)) {
				ExceptionHandler.handleException(e, false);
				disposeShell = false;
				rc = EDIT_ERR_RETURNED;
			}
			else {
				rc = EDIT_ERR_RETURNED;
			}
		}
		catch(org.brinorel.qms.security.SecurityException e){
			ExceptionHandler.handleException(e, false);
			disposeShell = false;
			rc = EDIT_ERR_RETURNED;
		}
		return rc;
	}
	
	public void setPerspectiveId(String perspectiveId) {
		this.perspectiveId = perspectiveId;
	}
	
	public void setShell(Shell shell) {
		this.shell = shell;
	}
	
	/**
	 * Looks up both field editors through the static group, detaches the key listener and disposes
	 * them; the listener reference is dropped only when a password editor exists.
	 */
	public void removeListeners(){
		if (usernameEditor != null){
			StringFieldEditorEx usernameFieldEditor = (StringFieldEditorEx) usernameEditor.getFieldEditor(group);
			if (usernameFieldEditor != null){
				usernameFieldEditor.getTextField().removeKeyListener(keyListener);
				usernameFieldEditor.dispose();
			}
		}
		if (passwordEditor != null){
			StringFieldEditorEx passwordFieldEditor = (StringFieldEditorEx) passwordEditor.getFieldEditor(group);
			if (passwordFieldEditor != null){
				passwordFieldEditor.getTextField().removeKeyListener(keyListener);
				passwordFieldEditor.dispose();
			}
			keyListener = null;
		}
	}
	
	@Override
	public void dispose(){
		shell = null;
		perspectiveId = null;
		passwordControl = null;
		userControl = null;
		settings = null;
		if (usernameEditor != null){
			usernameEditor.dispose();
			usernameEditor = null;
		}
		if (passwordEditor != null){
			passwordEditor.dispose();
			passwordEditor = null;
		}
		super.dispose();
	}
	
   
	/**
	 * Mirrors the checkbox into enable508Value and the properties file; any new value other than
	 * "true" or "false" is stored as "false", while Boolean.TRUE becomes "true".
	 */
	public class PropertyEditorChangeListener implements PropertyChangeListener {
   		public void propertyChange(PropertyChangeEvent pce) {
   			if (pce.getOldValue() != pce.getNewValue()){
   				String tempValue= pce.getNewValue().toString();	
				tempValue= (tempValue !=null && ("true".equals(tempValue) || "false".equals(tempValue))) ? tempValue : "false";
				enable508Value= tempValue;
				PropertiesUtil.setProperty("enable508features", enable508Value);
		   	}
   		}
   	}

	/**
	 * A missing property reads as "na" and becomes "true", so accessibility defaults on and the
	 * default is written back; the test ignores case and surrounding spaces, so " True " gives
	 * true.
	 */
	private static boolean checkConfigFile(){
	    String value = PropertiesUtil.getProperty("enable508features", "na");
   		if (value.equals("na"))
   			value = "true";
   		
   		PropertiesUtil.setProperty("enable508features", value);
   		if ("TRUE".equals(StringUtils.upperCase(StringUtils.trimToEmpty(value))))
   			return true;
   		else
   			return false;	
	}
	
	/**
	 * Snapshots every File menu item into the session under originalMenuItems before hiding and
	 * removing the three accessibility-related items, so addAccessible can rebuild the menu;
	 * FILE_MENU must already be in the RCP session.
	 */
	public void removeAccessible(){
		Map<String, Object> session = RCPSessionManager.newInstance()
			.getCurrentSession();
		//save off the existing file menu in case we need to put them back in soon.
		MenuManager mm =(MenuManager)session.get("FILE_MENU");
		
		IContributionItem[] items=mm.getItems();
		IContributionItem [] originalItems=new IContributionItem[items.length];
		int i=0;
		for (IContributionItem item : items){
			originalItems[i++]=item;
		}
		session.put("originalMenuItems",originalItems);
		
		List<IContributionItem> itemsToRemove=new ArrayList<IContributionItem> ();
		
		for (IContributionItem item : items){
			if (item.getId() != null){
				if (	item.getId().equals("cart.cdac.admin.AccessibleAction")
					|| (item.getId().equals("cart.cdac.admin.application.AccessibleAction"))
					|| (item.getId().equals("cart.cdac.admin.changeArchiveFileLocationAction2"))){
						item.setVisible(false);
						item.update();
						itemsToRemove.add(item);
					}
			}
		}
		for (IContributionItem item : itemsToRemove){
			mm.remove(item);
		}
		mm.update();
	}
	
	/**
	 * Does nothing without a snapshot from removeAccessible; otherwise empties the File menu and
	 * re-adds the saved items in their saved order, making the three accessibility-related ones
	 * visible again.
	 */
	public void addAccessible(){
		Map<String, Object> session = RCPSessionManager.newInstance().getCurrentSession();
		IContributionItem [] itemsToAdd=(IContributionItem [])session.get("originalMenuItems");
		if (itemsToAdd !=null){
			MenuManager mm =(MenuManager)session.get("FILE_MENU");
			IContributionItem[] items=mm.getItems();
			for (IContributionItem item : items){
				item.update();
				mm.remove(item);
			}
			mm.update();
			for (IContributionItem item : itemsToAdd){
				if ((item.getId() != null ) && 
						(item.getId().equals("cart.cdac.admin.AccessibleAction")
						|| (item.getId().equals("cart.cdac.admin.application.AccessibleAction"))
						|| (item.getId().equals("cart.cdac.admin.changeArchiveFileLocationAction2")))){
					item.setVisible(true);
					item.update();
				}					
				mm.add(item);
			}
			mm.update();
		}
			
	}

   /**
    * Reads the flag from the session of the current perspective rather than perspectiveId,
    * ignoring case, and shows or hides the accessibility action set on the active page to match.
    */
   public void toggleAccesibilityMenuItem(){
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
   		ISession session = SessionManager.newInstance().getSession((PerspectiveUtils.getCurrentPerspectiveId()));
    	boolean enable508 = StringUtils.equalsIgnoreCase((String)session.getAttribute("enable508features"),Boolean.TRUE.toString());
   		if (!enable508)
				window.getActivePage().hideActionSet("cart.admin.accessible.actionset");
   		else
				window.getActivePage().showActionSet("cart.admin.accessible.actionset");
   	}
}

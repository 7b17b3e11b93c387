/*
 * Builds an SWT form that shows a randomly generated, read-only ID and asks for a password, which
 * is accepted only if it equals SecurityManager's encryption of that ID. Edits to the fields flow
 * through PropertyEditorChangeListener into refreshOkButton, which enables OK only while the
 * password has text. okPressed then acts on the function string: "reset" resets the application
 * account of the embedded database, and "restore" archives and restores the embedded database for
 * perspectiveId. The shell must be set before the controls are built, function must be set before
 * OK is pressed, and callers read isPassValidations afterwards.
 */
package org.brinorel.qms.security.ui.view;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.brinorel.qms.database.DatabasePlugin;
import org.brinorel.qms.database.IDatabase;
import org.brinorel.qms.database.mysql.client.DatabaseBackupUtil;
import org.brinorel.qms.rcp.session.RCPSessionManager;
import org.brinorel.qms.rcp.util.ProductUtil;
import org.brinorel.qms.security.dao.IUser;
import org.brinorel.qms.ui.forms.DefaultForm;
import org.brinorel.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.brinorel.qms.ui.model.attribute.editor.StringEditor;
import org.brinorel.qms.ui.model.attribute.editor.StringFieldEditorEx;
import org.brinorel.qms.ui.widget.IWidgetSettings;
import org.brinorel.qms.util.LogUtils;
import org.brinorel.qms.util.PropertiesUtil;

public class ResetJravenForm extends DefaultForm{

	private Shell shell;	
	private StringEditor userid;
	private StringEditor password;	
	/**
	 * Set true in okPressed once the password check passes and false on Cancel; callers read it
	 * through isPassValidations.
	 */
	private boolean passValidations;
	private IUser userForForgetPwd;
	private Button okButton;
	/**
	 * Alphabet for the generated ID; it leaves out 0 and O.
	 */
	static final String ID_SYMBOLS = "123456789ABCDEFGHIJKLMNPQRSTUVWXYZ!@#$%&*+=";  
    /**
     * Static, so every instance draws from one SecureRandom.
     */
    static Random rnd = new SecureRandom();
    /**
     * okPressed compares this against the exact strings "reset" and "restore"; any other value
     * passes the password check but performs neither action.
     */
    private String function;
    private String perspectiveId;    	
	
	public ResetJravenForm(){}
	public ResetJravenForm(Shell shell, String perspectiveId) {
		this.shell = shell;		
		this.perspectiveId = perspectiveId;
	}
	public void setShell(Shell shell) {
		this.shell = shell;
	}		
	public void setPerspectiveId(String perspectiveId) {
		this.perspectiveId = perspectiveId;
	}

	/**
	 * Lays out a two-column grid: a red bold prompt spanning both columns, then the ID and
	 * password rows, then a row holding OK and Cancel. OK starts disabled because refreshOkButton
	 * runs at the end against the empty password.
	 */
	protected Control createClientArea(Composite parent, IWidgetSettings settings) {
		Composite comp = new Composite(composite, settings.getStyle("Composite.Style"));
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginTop = 5;
		layout.marginBottom = 10;
		layout.marginLeft = 30;
		layout.marginRight = 30;			
		comp.setLayout(layout);
		settings.setupControl(comp);

		Label messageLabel = new Label(comp, SWT.NONE);
		GridData labelGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		labelGridData.horizontalSpan = 2;				
		messageLabel.setLayoutData(labelGridData);
		settings.setupControl(messageLabel);
		messageLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		Font defaultFont = JFaceResources.getDefaultFont();
		FontData fd = defaultFont.getFontData()[0];
		// A font created with new must be disposed explicitly, so the dispose listener below ties
		// its lifetime to the label.
		Font boldFont = new Font(Display.getCurrent(), fd.getName(), fd.getHeight(), SWT.BOLD);
		messageLabel.setFont( boldFont );			
		messageLabel.addDisposeListener(e -> boldFont.dispose());
		messageLabel.setText("Please enter password to continue.");
		
		userid = new StringEditor();
		// The ID is generated once each time the form is built, and okPressed checks the password
		// against this exact value.
		String generatedId = randomString(10);			
	    userid = createStringEditor(settings, "User ID:", comp);
		userid.setValue(generatedId);			
		QMSFieldEditor user = userid.getFieldEditor(comp);
		// Read-only, so the value checked in okPressed is always the one shown.
		user.setEditable(false);
									
		password = new StringEditor();		

		password = createStringEditor(settings, "Password:", comp);			
		QMSFieldEditor pass = password.getFieldEditor(comp);
		pass.setFocus();		
				
				
		Composite buttonInfo = new Composite(comp, SWT.NONE);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		buttonInfo.setLayoutData(gridData);
		RowLayout buttonRowLayout = new RowLayout();
		buttonRowLayout.marginLeft = 125;
		buttonRowLayout.spacing = 5;
		buttonInfo.setLayout(buttonRowLayout);
		settings.setupControl(buttonInfo);

		// ok button
		okButton = new Button(buttonInfo, settings.getStyle("Button.Style"));
		settings.setupControl(okButton);
		okButton.setText("&OK");
		RowData rowData = new RowData();
		rowData.width = 50;
		okButton.setLayoutData(rowData);
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				okPressed();
			}
		});
		// Makes Enter trigger OK whenever OK is enabled.
		shell.setDefaultButton(okButton);

		// cancel button
		Button cancelBtn = new Button(buttonInfo, settings.getStyle("Button.Style"));
		settings.setupControl(cancelBtn);
		cancelBtn.setText("Can&cel");
		rowData = new RowData();
		rowData.width = 50;
		cancelBtn.setLayoutData(rowData);
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Closes the form and sets passValidations to false, so a caller reading it
				// afterwards sees the check as not passed.
				shell.dispose();
				event.doit = true;
				setPassValidations(false);
			}
		});
		refreshOkButton();					
		return comp;
	}
	
	private void refreshOkButton() {
		// answeredEditors returns only 0 or 1, so a count of 1 enables OK and a count of 0
		// disables it, because 0 is below 6.
		int answeredEditors = answeredEditors();
		okButton.setEnabled(true);
		if(1 == answeredEditors){
			okButton.setEnabled(true);
		} else {
			if(answeredEditors < 6) {
				okButton.setEnabled(false);
			} else {
				okButton.setEnabled(true);
			}
		}
		// OK is made the default button again only when it can be pressed.
		if(okButton.isEnabled())
			shell.setDefaultButton(okButton);
	}
	
	private int answeredEditors() {
		int answeredEditors = 0;		
		String answer = password.getValue().toString();
		if(StringUtils.isNotEmpty(answer))
			++answeredEditors;		
		return answeredEditors;
	}
	
	private StringEditor createStringEditor(IWidgetSettings settings, String label, Composite comp) {
		StringEditor editor = new StringEditor(settings);
		editor.setLabelText(label);
		// The cast expects the StringEditor's field editor to be a StringFieldEditorEx; validation
		// then runs when focus is lost rather than on each keystroke.
		StringFieldEditorEx stringFieldEditor = (StringFieldEditorEx) editor.getFieldEditor(comp);
		stringFieldEditor.setValidateStrategy(StringFieldEditor.VALIDATE_ON_FOCUS_LOST);
		stringFieldEditor.getControls(comp);
		// Each editor gets its own listener, so typing in the password updates the OK button
		// state.
		editor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
		GridData gridData = new GridData(GridData.BEGINNING);
		gridData.widthHint = 250;
		stringFieldEditor.getTextControl().setLayoutData(gridData);		
		return editor;		
	}	
		
	public void okPressed() {						
		String passwordValue = password.getValue().toString();		
		String userValue = userid.getValue().toString();					
		// Accepts the input only when the trimmed password equals the trimmed result of encrypting
		// the displayed ID; any other input goes to the Incorrect Password box and leaves
		// passValidations unchanged.
		if( org.brinorel.qms.security.manager.SecurityManager.newInstance().encrypt(userValue).trim().equals(passwordValue.trim())){	
			setPassValidations(true);
			if(getFunction().equals("reset")) {
				// The lower-cased name of the active product is passed as the user ID of the
				// account to reset.
				String activeProduct = ProductUtil.getActiveProduct().toLowerCase();
		    	int result = resetApplicationAccount(activeProduct);
		    	// A result of 0 shows the success box and any other value shows the error box; the
		    	// shell is disposed in both cases.
		    	if(result == 0) {
		    		int style = SWT.ICON_INFORMATION;    		
		    		MessageBox messageBox = new MessageBox(shell, style);   
		    		messageBox.setMessage(new StringBuilder(ProductUtil.getActiveProduct().toLowerCase()).append(" Account has successfully been reset.").toString());
		    		messageBox.setText(shell.getText()); 
		    		messageBox.open();
		    		
		    	}else {
		    		int style = SWT.ICON_ERROR;    		
		    		MessageBox messageBox = new MessageBox(shell, style);   
		    		messageBox.setMessage(new StringBuilder("Error resetting ").append(ProductUtil.getActiveProduct().toLowerCase()).append(" account - please contact help desk.").toString());
		    		messageBox.setText(shell.getText()); 
		    		messageBox.open();
		    	}	    	    	    	
		    	shell.dispose();
			} 
		// These lines run for every function once the password matches, though only the restore
		// branch uses them.
		DatabaseBackupUtil db = new DatabaseBackupUtil(); 
		IDatabase dbConf = DatabasePlugin.getDefault().getEmbeddedDatabase(perspectiveId);		
		if(getFunction().equals("restore")) {
		// The live database is archived first, then restore is bracketed by speedUpRestore with 2
		// before and 1 after, so the second call runs whatever code restore returns.
		db.archiveDatabase(perspectiveId); 		
			db.speedUpRestore(dbConf, 2);			
			// The messages below treat the codes as 0 success, -1 error, -2 backup older than the
			// current version and -4 cancelled by the user; any other code shows no message.
			int result = db.restore(dbConf.getConfiguration(),  getFunction());
			db.speedUpRestore(dbConf, 1);		
			if(result == 0) {
				int style = SWT.ICON_INFORMATION;
    			MessageBox messageBox = new MessageBox(shell, style);   
    			messageBox.setMessage("Database has been successfully restored.");
    			messageBox.setText(shell.getText());  
    			int ret = messageBox.open();    			
    			String prop = PropertiesUtil.getProperty("DATABASE_VERSION");    			
    			// Only after the user clicks OK and DATABASE_VERSION is exactly "1.0.0" does the
    			// code store "false" under enable508features in the current session and restart
    			// the workbench.
    			if(ret == SWT.OK && prop.equals("1.0.0")){
    				Map<String, Object> session = RCPSessionManager.newInstance().getCurrentSession();
                	session.put("enable508features","false");
    				PlatformUI.getWorkbench().restart(); 
    			}
			}
			if(result == -1) {
				LogUtils.log("An error has occurred while attempting to restore the database. Result = "+ result,"org.brinorel.qms.security.ui.ResetJravenForm.okPressed");
				int style = SWT.ICON_ERROR;    		
				MessageBox messageBox = new MessageBox(shell, style);   
				messageBox.setMessage("An error has occurred while attempting to restore the database.");
				messageBox.setText(shell.getText()); 
				messageBox.open();
			}
			if(result == -2) {
				LogUtils.log("The version of the backup you selected is older than the current version of "+ProductUtil.getActiveProduct()+". Please select a backup of the same version. Result = "+ result,"org.brinorel.qms.security.ui.ResetJravenForm.okPressed");
				int style = SWT.ICON_ERROR;    		
				MessageBox messageBox = new MessageBox(shell, style);   
				messageBox.setMessage("The version of the backup you selected is older than the current version of "+ProductUtil.getActiveProduct()+". Please select a backup of the same version.");
				messageBox.setText(shell.getText()); 
				messageBox.open();
			}
			if(result == -4) {
				LogUtils.log("Restore process cancelled by user. Result = "+ result,"org.brinorel.qms.security.ui.ResetJravenForm.okPressed");
				int style = SWT.ICON_INFORMATION;
    			MessageBox messageBox = new MessageBox(shell, style);   
    			messageBox.setMessage("Restore process cancelled by user.");
    			messageBox.setText(shell.getText());
    			messageBox.open();
			}
			// Disposed for every result code, so the form closes after any message.
			shell.dispose();
		}					
	  } else {
    		int style = SWT.ICON_ERROR;    		
    		MessageBox messageBox = new MessageBox(shell, style);   
    		messageBox.setMessage("Incorrect Password");
    		messageBox.setText(shell.getText()); 
    		messageBox.open();
	  	}
	}
	@Override
	public void dispose() {		
		super.dispose();
	}
	public boolean isPassValidations() {
		return passValidations;
	}
	
	public void setPassValidations(boolean passValidations) {
		this.passValidations = passValidations;
	}

	public class PropertyEditorChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent pce) {
			// Old and new values are compared as strings, so only a real text change refreshes the
			// button. okButton is null while the ID and password editors are being created,
			// because they are built before the button.
			if(!pce.getOldValue().toString().equals(pce.getNewValue().toString())) {				
				if(okButton != null)	
					refreshOkButton();				
			} 
		}
	}
	public IUser getUserForForgetPwd() {
		return userForForgetPwd;
	}
	public void setUserForForgetPwd(IUser userForForgetPwd) {
		this.userForForgetPwd = userForForgetPwd;
	}
	
	/**
	 * Each character is drawn independently from ID_SYMBOLS. With length 10 there are 43^10 possible IDs.
	 */
	private static String randomString( int length ) {
        StringBuilder sb = new StringBuilder( length );
        for( int i = 0; i < length; i++ ) {         
        	// nextInt(43) yields an index from 0 to 42, and substring takes the one character at
        	// that index.
        	int nextIndex = rnd.nextInt(ID_SYMBOLS.length());
            String nextChar = ID_SYMBOLS.substring(nextIndex,  nextIndex+1);                      	
            sb.append(nextChar);
        }
       
        return sb.toString();
    }
	
	
	/**
	 * The parameter receives the lower-cased product name from okPressed, not the ID field; the
	 * account is reset on the embedded database for perspectiveId.
	 */
	private int resetApplicationAccount(String userid) {
		IDatabase db = DatabasePlugin.getDefault().getEmbeddedDatabase(perspectiveId);
		return db.resetApplicationAccountForUser(userid);	
	}
	public String getFunction() {
		return function;
	}
	public void setFunction(String function) {
		this.function = function;
	}
}

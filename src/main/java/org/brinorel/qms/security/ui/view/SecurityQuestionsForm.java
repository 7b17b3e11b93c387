/*
 * Shows a dialog form that collects answers to security hint questions, in one of two modes. When
 * a forgot-password user with saved questions is set, it shows three of that user's saved
 * questions picked at random; otherwise it shows every HintQuestion constant, and those fields can
 * be filled from decrypted saved answers. A value-change listener on each editor re-evaluates
 * whether OK is enabled. okPressed builds a question-to-answer map and mode-specific FormData
 * parameters and validates them through SecurityManager.validateUser; on failure it records the
 * attempt and shows errors, and on success it writes the encrypted answers onto the session user
 * and closes the shell. shell, perspectiveId, the forgot-password user and prepopulate must be set
 * before createClientArea runs, because it reads all of them.
 */
package org.brinorel.qms.security.ui.view;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.widgets.Shell;
import org.brinorel.qms.database.DatabasePlugin;
import org.brinorel.qms.database.IDatabase;
import org.brinorel.qms.edit.engine.data.ValidationError;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.expression.engine.data.DataTypes;
import org.brinorel.qms.expression.engine.data.SingleData;
import org.brinorel.qms.expression.engine.exception.ExpressionEngineException;
import org.brinorel.qms.form.validation.FormData;
import org.brinorel.qms.security.SecurityException;
import org.brinorel.qms.security.dao.ISecurityQuestion;
import org.brinorel.qms.security.dao.IUser;
import org.brinorel.qms.security.manager.SecurityManager;
import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;
import org.brinorel.qms.ui.forms.DefaultForm;
import org.brinorel.qms.ui.model.attribute.editor.StringEditor;
import org.brinorel.qms.ui.model.attribute.editor.StringFieldEditor;
import org.brinorel.qms.ui.model.attribute.editor.StringFieldEditorEx;
import org.brinorel.qms.ui.widget.IWidgetSettings;

public class SecurityQuestionsForm extends DefaultForm {

	/**
	 * Window hosting the form: OK becomes its default button, and it is closed on success,
	 * disposed on Cancel and used as the parent of error dialogs.
	 */
	private Shell shell;
	/**
	 * Key used for the session lookup, validation, saving and the embedded database.
	 */
	private String perspectiveId;
	/**
	 * Session "USER", read in createClientArea; successful answers are written onto it, and
	 * dispose clears it.
	 */
	private IUser user;
	/**
	 * One editor per displayed question, in display order; each label text is the question and
	 * becomes the map key in getUserEnteredData.
	 */
	private StringEditor[] editors;
	/**
	 * True only after validateUser returned no errors; set false by a failed validation or Cancel.
	 */
	private boolean passValidations;
	
	/**
	 * Cached copy of the forgot-password user's questions; whether it is non-empty selects
	 * forgot-password mode in both createClientArea and okPressed.
	 */
	private List<ISecurityQuestion> securityQuestForgetPwd;
	private IUser userForForgetPwd;
	/**
	 * In setup mode fills fields with saved answers, and makes okPressed save the user.
	 */
	private boolean prepopulate;
	/**
	 * Null until createClientArea creates it, which the change listener checks.
	 */
	private Button okButton;
	
	public SecurityQuestionsForm() {
	}

	public SecurityQuestionsForm(Shell shell, String perspectiveId) {
		this.shell = shell;
		this.perspectiveId = perspectiveId;
	}

	public void setShell(Shell shell) {
		this.shell = shell;
	}

	public void setPerspectiveId(String perspectiveId) {
		this.perspectiveId = perspectiveId;
	}

	private ISecurityQuestion.HintQuestion[] getAllHintQuestions() {
		return ISecurityQuestion.HintQuestion.values();
	}

	/**
	 * Builds a two-column grid: a bold red message label spanning both columns, one label and text
	 * row per question, and a row holding OK and Cancel.
	 */
	protected Control createClientArea(Composite parent, IWidgetSettings settings) {
		
		// Set up this dialog
		Composite comp = new Composite(composite, settings.getStyle("Composite.Style"));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginTop = 5;
		layout.marginBottom = 10;
		layout.marginLeft =30;
		layout.marginRight =30;
		comp.setLayout(layout);
		
		settings.setupControl(comp);

		ISession session = SessionManager.newInstance().getSession(perspectiveId);
		// The prepopulate branch below iterates this user's questions, so the session must hold a
		// user in that case.
		user = (IUser) session.getAttribute("USER");
		
		// Create Message label
		
		Label messageLabel = new Label(comp, SWT.NONE);
		GridData labelGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		labelGridData.horizontalSpan = 2;
		messageLabel.setLayoutData(labelGridData);
		settings.setupControl(messageLabel);
		messageLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));

		Font defaultFont = JFaceResources.getDefaultFont();
		FontData fd = defaultFont.getFontData()[0];
		// The bold font is created on each call from the default font's first FontData, so the
		// dispose listener frees it together with the label.
		Font boldFont = new Font(Display.getCurrent(), fd.getName(), fd.getHeight(), SWT.BOLD);
		messageLabel.setFont(boldFont);
		messageLabel.addDisposeListener(e -> boldFont.dispose());

		if (getSecurityQuestForgetPwd() != null && !getSecurityQuestForgetPwd().isEmpty()){
			messageLabel.setText("To enable the OK button, all questions must be answered.");
			// Shuffles the cached list in place; because the getter hands back that same list,
			// okPressed later sends it in this shuffled order as SAVED_HINT_ANSWERS.
			Collections.shuffle(getSecurityQuestForgetPwd());
			editors = new StringEditor[3];
        
			// Takes the first three questions after the shuffle, so the saved list must hold at
			// least three entries.
			for(int counter = 0; counter < 3; ++counter){
        		ISecurityQuestion secQuestion = getSecurityQuestForgetPwd().get(counter);
        		editors[counter] = createStringEditor(settings, secQuestion.getHintQuestion(), comp);
        	}

		}else{
			messageLabel.setText("To enable the OK button, a minimum of 6 answers are required.");
			int counter = 0;
			editors = new StringEditor[getAllHintQuestions().length];
			for (ISecurityQuestion.HintQuestion hintQuestion : getAllHintQuestions()) {
				// Labels use the enum's toString, which is also the text compared against each
				// saved getHintQuestion.
				editors[counter] = createStringEditor(settings, hintQuestion.toString(), comp);
				if (prepopulate) {
					// Finds the first saved question whose text equals this label, decrypts its
					// answer into the field and stops searching.
					for (ISecurityQuestion secQuestion : user.getSecurityQuestions()) {
						if (secQuestion.getHintQuestion().equals(hintQuestion.toString())) {
							((StringFieldEditor)editors[counter].getFieldEditor(shell)).setStringValue(SecurityManager.newInstance().decrypt(secQuestion.getHintAnswer()));
							break;
						}
					}
				}
				++counter;
			}

		}
			
		//  Create Button Information section
		Composite buttonInfo = new Composite(comp, SWT.NONE);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		buttonInfo.setLayoutData(gridData);
		
		RowLayout buttonRowLayout = new RowLayout();
		buttonRowLayout.marginLeft = 125;
		buttonRowLayout.spacing = 5;
		buttonInfo.setLayout(buttonRowLayout);
				
		settings.setupControl(buttonInfo);
		
		// OK Button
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
		// Lets Enter trigger OK.
		shell.setDefaultButton(okButton);

		// Cancel Button
        Button cancelBtn = new Button(buttonInfo, settings.getStyle("Button.Style"));
        settings.setupControl(cancelBtn);
        cancelBtn.setText("Can&cel");
		rowData = new RowData();
		rowData.width = 50;
		cancelBtn.setLayoutData(rowData);

        cancelBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Cancel closes the dialog without validating or saving and marks the form as not
				// passed.
				shell.dispose();
				event.doit = true;
				setPassValidations(false);
			}});
        // Sets the initial state, so prepopulated answers can leave OK enabled from the start.
        refreshOkButton();
		return comp;
			
	}
	
    private void refreshOkButton() {
    	int answeredEditors = answeredEditors();
		// OK is enabled when every editor is answered or when at least six are; with three editors
		// and two answered, 2 is not 3 and 2 is below 6, so it stays disabled.
		if (editors.length == answeredEditors){
        	okButton.setEnabled(true);
        }else if(answeredEditors >= 6){
        	okButton.setEnabled(true);
        }else{
        	okButton.setEnabled(false);
        }
        if (okButton.isEnabled())
        	shell.setDefaultButton(okButton);
	}

	/**
	 * isNotEmpty does not trim, so an answer of only spaces counts as answered here.
	 */
	private int answeredEditors() {
		int answeredEditors = 0;
		for (StringEditor editor : editors) {
			String answer = editor.getValue().toString();
			if (StringUtils.isNotEmpty(answer)){
				++answeredEditors;
			}
		}
		return answeredEditors;
	}

	private StringEditor createStringEditor(IWidgetSettings settings, String label, Composite comp) {
		StringEditor editor = new StringEditor(settings);
		// Each answer is capped at 200 characters, validated on focus loss, and its text box is
		// given a width hint of 150.
		editor.setTextLimit(200);
		editor.setLabelText(label);
		StringFieldEditorEx stringFieldEditor = (StringFieldEditorEx)editor.getFieldEditor(comp);
		stringFieldEditor.setValidateStrategy(StringFieldEditor.VALIDATE_ON_FOCUS_LOST);
		stringFieldEditor.getControls(comp);
		// Typing in any editor reaches PropertyEditorChangeListener, which refreshes OK.
		editor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
		GridData gridData = new GridData(GridData.BEGINNING);
		gridData.widthHint = 150;
		stringFieldEditor.getTextControl().setLayoutData(gridData);
		return editor;
	}

	private HashMap<String, String> getUserEnteredData(){
	
		HashMap<String, String> enteredData= new HashMap<String, String>();
		for (StringEditor editor : editors) {
			String question = editor.getLabelText();
			Object value = editor.getValue();
			// Null values are skipped but empty strings are kept, so a cleared answer still
			// reaches setSecurityQuestionOnUser, where it removes that question.
			if (value != null) {
				String answer = value.toString();
				enteredData.put(question, answer);
			}
		}
		return enteredData;
		
	}

	
	public void okPressed() {
		try {
			// Validate the editor data
			HashMap<String, String> userEnteredData = getUserEnteredData();
			Map<String, FormData> params = new HashMap<String, FormData>(5);
			ArrayList<Map<String, String>> enteredList = new ArrayList<Map<String,String>>();
			// LOGIN_HINT_ANSWERS expects a list, so the single answer map is wrapped as a
			// one-element list.
			enteredList.add(userEnteredData);
			
			
			if (getSecurityQuestForgetPwd() != null && getSecurityQuestForgetPwd().isEmpty() == false){
				params.put("LOGIN_HINT_ANSWERS", new FormData(new SingleData(enteredList, DataTypes.Type.List)));   
				params.put("SAVED_HINT_ANSWERS", new FormData(new SingleData(getSecurityQuestForgetPwd(), DataTypes.Type.List)));
				// Sends the counter this attempt would reach if it failed, for example 2 + 1 = 3.
				params.put("SECURITY_QUESTION_LOCK_COUNTER", new FormData(new SingleData(userForForgetPwd.getSecurityQuestionLockCounter() + 1,DataTypes.Type.Number)));
				
				
			}else{
				// Setup mode sends only the answer values, without their questions.
				params.put("NEW_LOGIN_HINT_ANSWERS", new FormData(new SingleData(new ArrayList<String>(userEnteredData.values()), DataTypes.Type.List)));
				
			}
			
			Map<String, List<ValidationError>> results = SecurityManager.newInstance().validateUser(perspectiveId, params);
			
			// Any entry in the result map means at least one validation rule failed.
			if(results.isEmpty() == false){				
				setPassValidations(false);
				if(getSecurityQuestForgetPwd() != null && getSecurityQuestForgetPwd().isEmpty() == false){
					// A failed forgot-password attempt raises the stored counter and persists it
					// before the error is shown.
					incrementSecurityQuestionLock();
				}
				IDatabase database = DatabasePlugin.getDefault().getEmbeddedDatabase(perspectiveId);
				// Archives only for a local superuser whose counter has just reached exactly 3,
				// for example 2 before this failure and 3 after; in setup mode userForForgetPwd is
				// normally null, so this is skipped.
				if(database.isLocalHost() && userForForgetPwd != null && userForForgetPwd.isSuperUser() && userForForgetPwd.getSecurityQuestionLockCounter() == 3 )
					database.archiveDatabase();
				
				String errors = SecurityGUIUtil.formatValidationResults(results);
				ISession session = SessionManager.newInstance().getSession(perspectiveId);
				String enable508 = (String)session.getAttribute("enable508features");
				
				// With the 508 setting on, the shell is hidden while the error dialog is open,
				// then shown again and refocused.
				if(enable508.equalsIgnoreCase(Boolean.TRUE.toString())){
					shell.setVisible(false);
					MessageDialog.setDefaultImage(null);
					MessageDialog.openError(shell, "Error(s)", errors);
					shell.setVisible(true);
					shell.forceActive();
				}else{
					MessageDialog.setDefaultImage(null);
					MessageDialog.openError(shell, "Error(s)", errors);
				}
				// Returning leaves the shell open for another attempt.
				return;
			}
			
			setPassValidations(true);
			//set Security Question
			if(user != null){
				// Copies every entered pair onto the session user, so blank answers remove
				// existing questions and non-blank ones add or replace them.
				Set<String> keys = userEnteredData.keySet();
				for (String key : keys) {
					setSecurityQuestionOnUser(key, userEnteredData.get(key));					
				}
			}
			//save user
			if(prepopulate)
			{
				try{
					SecurityManager securityManager = SecurityManager.newInstance();
					// A failed save is reported and the shell stays open.
					securityManager.save(perspectiveId, user);
				}catch (org.brinorel.qms.security.SecurityException e) {
					ExceptionHandler.handleException(e, "org.brinorel.qms.security.ui", true);
					return;
				}
			}					
			
			// Closes only after validation passed and any save succeeded.
			shell.close();
		} catch (SecurityException e) {
			ExceptionHandler.handleException(e, true);
			return;
		}
		catch (ExpressionEngineException e) {
			// INFO-severity engine exceptions are dropped silently and the shell stays open.
			if (e.getSeverity().equals(ExpressionEngineException.Severity.INFO))
				return;
			else{
				ExceptionHandler.handleException(e, false);
				return;
		}}
		
	}	
	
	/**
	 * Saves the forgot-password user right away, so the raised count persists even if the dialog
	 * is then cancelled.
	 */
	private void incrementSecurityQuestionLock() throws SecurityException {
		int lockCounter = userForForgetPwd.getSecurityQuestionLockCounter();
	    ++lockCounter;
		userForForgetPwd.setSecurityQuestionLockCounter(lockCounter);
		SecurityManager.newInstance().save(perspectiveId, userForForgetPwd);
	}

	/**
	 * With a matching saved question, a blank answer queues it for removal and a non-blank one
	 * replaces its encrypted answer; with no match, only a non-blank answer creates a new
	 * question.
	 */
	private void setSecurityQuestionOnUser(String question, String answer) {
		
		boolean  secQuesExist = false;
		List<ISecurityQuestion> delSecQuest = new ArrayList<ISecurityQuestion>();
		
		if(user.getSecurityQuestions().isEmpty() == false){
			
			for (ISecurityQuestion secQues : user.getSecurityQuestions()) {
				if(secQues.getHintQuestion().equals(question)){
					// check answer.is empty then delete the security question from user
					if(StringUtils.isBlank(answer)){
						delSecQuest.add(secQues);
					}else {
						secQues.setHintAnswer(SecurityManager.newInstance().encrypt(answer));
					}
					secQuesExist = true;
					break;
				}
			}
		}
		if(delSecQuest.isEmpty() == false){
			// Removal happens after the loop, so the list is not changed while it is being
			// iterated.
			user.getSecurityQuestions().removeAll(delSecQuest);
		}
		
		if (!secQuesExist && StringUtils.isNotBlank(answer)){
			ISecurityQuestion securityQuestion = user.createSecurityQuestion();
			securityQuestion.setHintQuestion(question);
			securityQuestion.setHintAnswer(SecurityManager.newInstance().encrypt(answer));
			user.getSecurityQuestions().add(securityQuestion);
		}
		//we reset the lock counter to 0 since we get here only if we finally resolved the right answers
		user.setLockCounter(0);
		
	}

	@Override
	public void dispose() {
		user = null;
		super.dispose();
	}
	
	/**
	 * Refreshes OK only when the old and new values differ as strings, and only once okButton
	 * exists, because editors are created before the button.
	 */
	public class PropertyEditorChangeListener implements PropertyChangeListener {
		
		@Override
		public void propertyChange(PropertyChangeEvent pce) {
			if (!pce.getOldValue().toString().equals(pce.getNewValue().toString()) && okButton != null) {
				refreshOkButton();
			}
		}
		
	}

	public boolean isPassValidations() {
		return passValidations;
	}

	public void setPassValidations(boolean passValidations) {
		this.passValidations = passValidations;
	}
	
	private List<ISecurityQuestion> getSecurityQuestForgetPwd() {
		// The copy is rebuilt from the forgot-password user whenever the cache is null or empty,
		// so shuffling it never reorders the user's own list; the method returns null when neither
		// a user nor a cache exists.
		if(userForForgetPwd != null && (securityQuestForgetPwd == null || securityQuestForgetPwd.size() == 0))
			securityQuestForgetPwd = new ArrayList<ISecurityQuestion>(userForForgetPwd.getSecurityQuestions());
		return securityQuestForgetPwd;
	}

	public void setPrepopulate(boolean prepopulate) {
		this.prepopulate = prepopulate;
	}
	
	public IUser getUserForForgetPwd() {
		return userForForgetPwd;
	}

	/**
	 * Leaves any earlier non-empty question cache in place, since the getter rebuilds only an
	 * empty one.
	 */
	public void setUserForForgetPwd(IUser userForForgetPwd) {
		this.userForForgetPwd = userForForgetPwd;
	}

}

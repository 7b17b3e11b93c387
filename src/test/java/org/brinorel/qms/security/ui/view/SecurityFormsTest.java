/*
 * Exercises the login, forgot-password, change-password and security-question forms by calling
 * their handlers directly on a shell, with users made and read back through the static helpers and
 * constants of SecurityManagerTest. Each test first resets the shared session and arms the closer,
 * and afterwards cancels it and disposes the shell, so one test's timer does not record dialogs
 * for the next.
 */
package org.brinorel.qms.security.ui.view;

import static org.brinorel.qms.security.manager.SecurityManagerTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.List;

import org.brinorel.qms.security.dao.*;
import org.brinorel.qms.security.dao.ISecurityQuestion.HintQuestion;
import org.brinorel.qms.session.*;
import org.brinorel.qms.ui.model.attribute.editor.*;
import org.brinorel.qms.ui.widget.WhiteSettings;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;

/**
 * Login, forgot password, change password and security questions through the forms; a timer
 * closes and records their "Error(s)" dialogs.
 */
class SecurityFormsTest {

	/**
	 * Titles in the order the dialogs were closed; tests compare the whole list with List.of, so
	 * an extra dialog fails them.
	 */
	final List<String> dialogs = new ArrayList<>();
	final Display display = Display.getDefault();
	final ISession session = SessionManager.newInstance().getSession(P);
	/**
	 * Not final: changeSecurityQuestions swaps in a fresh shell halfway, and stop disposes
	 * whichever one is current.
	 */
	Shell shell = new Shell(display);
	/**
	 * Runs only while the display dispatches events, as inside a modal dialog's loop;
	 * ArrayList.add always returns true, so the condition records the title and then closes the
	 * shell whose title is exactly "Error" or "Error(s)".
	 */
	Runnable closer = () -> {
		for (Shell s : display.getShells())
			if (s.getText().matches("Error(\\(s\\))?") && dialogs.add(s.getText()))
				s.close();
		// Written as this.closer because a field's initializer may not name that field by its
		// simple name; re-arming every 50 ms keeps it polling until stop cancels it.
		display.timerExec(50, this.closer);
	};

	@BeforeEach
	void start() {
		session.invalidate();
		session.setAttribute("enable508features", "false");
		display.timerExec(50, closer);
	}

	@AfterEach
	void stop() {
		// A negative delay cancels the pending run; without it the closer would keep re-arming
		// into later tests.
		display.timerExec(-1, closer);
		if (!shell.isDisposed())
			shell.dispose();
	}

	@Test
	void login() throws Exception {
		user("b_job_login", PW, 30);
		user("b_job_expired", PW, -1);
		LoginForm form = new LoginForm(shell, P);
		form.passwordEditor = new PasswordEditor(null);
		// The password editor and control are set on the form by hand, without createControl, so
		// processLoginFields has a field to clear.
		form.passwordControl = ((PasswordFieldEditor) form.passwordEditor.getFieldEditor(shell)).getControls(shell)[1];
		form.passwordEditor.setValue("x");
		// A wrong password gives -1, blanks the preset "x" and shows one error dialog.
		assertEquals(-1, form.processLoginFields(params("LOGIN_USER_ID", "b_job_login", "LOGIN_PASSWORD", "x"), false));
		assertEquals("", form.passwordEditor.getValue());
		assertEquals(List.of("Error(s)"), dialogs);
		session.setAttribute("LOGIN_AUTH_REQUEST", Boolean.TRUE);
		assertEquals(0, form.processLoginFields(params("LOGIN_USER_ID", "b_job_login", "LOGIN_PASSWORD", PW), false));
		assertEquals("b_job_login", ((IUser) session.getAttribute("USER")).getId());
		// an expired password logs in too, and the form then asks for a new one
		assertEquals(-1, form.processLoginFields(params("LOGIN_USER_ID", "b_job_expired", "LOGIN_PASSWORD", PW), false));
		assertEquals("b_job_expired", ((IUser) session.getAttribute("USER")).getId());
	}

	@Test
	void forgotPassword() throws Exception {
		SecurityQuestionsForm form = new SecurityQuestionsForm(shell, P);
		form.setUserForForgetPwd(user("b_job_forgot", PW, 30, ANSWERS));
		form.createControl(shell, new WhiteSettings());
		texts(shell).forEach(t -> t.setText("wrong"));
		form.okPressed();
		assertFalse(form.isPassValidations());
		assertEquals(1, stored("b_job_forgot").getSecurityQuestionLockCounter());
		assertEquals(List.of("Error(s)"), dialogs);
		// Each answer field is paired with its question through the Label just before it among its
		// parent's children, and ANSWERS is indexed by that question's ordinal; a Text placed
		// first in its parent would give index -1 and fail.
		for (Text t : texts(shell)) {
			Control[] cells = t.getParent().getChildren();
			String label = ((Label) cells[Arrays.asList(cells).indexOf(t) - 1]).getText();
			for (HintQuestion q : HintQuestion.values())
				if (q.toString().equals(label))
					t.setText(ANSWERS[q.ordinal()]);
		}
		form.okPressed();
		assertTrue(form.isPassValidations());
		assertTrue(shell.isDisposed());
	}

	@Test
	void changePassword() throws Exception {
		session.setAttribute("USER", user("b_job_change", PW, 30, ANSWERS));
		ChangePasswordForm form = new ChangePasswordForm(shell, P);
		form.createControl(shell, new WhiteSettings());
		List<Text> fields = texts(shell);
		fields.get(0).setText(PW);
		fields.get(1).setText("Ann#2025x");
		fields.get(2).setText("Ann#2025x");
		form.okPressed();
		// The first new password is rejected: one error dialog and an emptied new-password field,
		// checked in a single assertion.
		assertEquals(List.of("Error(s)", ""), List.of(dialogs.get(0), fields.get(1).getText()));
		fields.get(1).setText("Winter#2025");
		fields.get(2).setText("Winter#2025");
		form.okPressed();
		assertTrue(shell.isDisposed());
		IUser user = stored("b_job_change");
		assertEquals(SM.encrypt("Winter#2025"), user.getPassword());
		// 80 days is 80 × 86,400,000 = 6,912,000,000 ms, beyond int's range, hence the long
		// literal; the new expiry must lie past that point from now.
		assertTrue(user.getExpirationDate().after(new Date(System.currentTimeMillis() + 80 * 86400000L)));
	}

	@Test
	void changePasswordWithoutAFormForThePerspective() {
		// the plain classpath has no extension registry, so the lookup fails and reports it
		new ChangePasswordDialog("org.brinorel.no.perspective").open(shell);
		assertEquals(List.of("Error"), dialogs);
		assertEquals(0, shell.getShells().length);
	}

	@Test
	void changeSecurityQuestions() throws Exception {
		session.setAttribute("USER", user("b_job_hints", PW, 30, ANSWERS));
		ConfirmPasswordForm confirm = new ConfirmPasswordForm(shell, P);
		confirm.createControl(shell, new WhiteSettings());
		texts(shell).get(0).setText("wrong");
		confirm.okPressed();
		assertFalse(confirm.isConfirmed());
		texts(shell).get(0).setText(PW);
		confirm.okPressed();
		assertTrue(confirm.isConfirmed());
		assertEquals(List.of("Error(s)"), dialogs);

		shell = new Shell(display);
		SecurityQuestionsForm form = new SecurityQuestionsForm(shell, P);
		form.setPrepopulate(true);
		form.createControl(shell, new WhiteSettings());
		List<Text> fields = texts(shell);
		assertEquals("rex", fields.get(0).getText());
		fields.get(0).setText("");
		// Blanking the first answer and filling the seventh keeps six answers, so six entries are
		// saved and the seventh question's answer is stored encrypted.
		fields.get(6).setText("jones");
		form.okPressed();
		Map<String, String> saved = new HashMap<>();
		for (ISecurityQuestion q : stored("b_job_hints").getSecurityQuestions())
			saved.put(q.getHintQuestion(), q.getHintAnswer());
		assertEquals(6, saved.size());
		assertEquals(SM.encrypt("jones"), saved.get(HintQuestion.values()[6].toString()));
	}

	/**
	 * Collects Text controls depth first in child order, the order the tests' field indexes rely
	 * on.
	 */
	static List<Text> texts(Composite parent) {
		List<Text> texts = new ArrayList<>();
		for (Control c : parent.getChildren())
			if (c instanceof Text)
				texts.add((Text) c);
			else if (c instanceof Composite)
				texts.addAll(texts((Composite) c));
		return texts;
	}
}

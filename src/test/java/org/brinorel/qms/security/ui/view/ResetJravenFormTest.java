/*
 * Locks the jraven row in the database, opens the reset form, fills its response field and presses
 * OK, then reads the row back to see what changed. OK starts disabled. pressOk answers each
 * message box, and closeAndReset disposes the shell and resets the account, so every test starts
 * from the same locked row.
 */
package org.brinorel.qms.security.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.brinorel.qms.database.DatabasePlugin;
import org.brinorel.qms.database.IDatabase;
import org.brinorel.qms.security.manager.SecurityManager;
import org.brinorel.qms.security.utils.Perspective;
import org.brinorel.qms.ui.widget.WhiteSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The support reset of the system account through the challenge form, against the test database.
 */
class ResetJravenFormTest {

	private final IDatabase database = DatabasePlugin.getDefault().getEmbeddedDatabase(Perspective.ID);
	private final List<String> messages = new ArrayList<String>();
	private final List<Text> texts = new ArrayList<Text>();
	private Button ok;
	private Shell shell;
	private ResetJravenForm form;

	@BeforeEach
	void openLockedAccountForm() throws Exception {
		// Sets a plain password x and both lock counters to 3, so account() reads "x 3 3" unless
		// the form changes the row; exactly one row must match.
		try (Connection c = database.getConnection(); PreparedStatement s = c.prepareStatement(
				"UPDATE qms_user SET password = 'x', lock_counter = 3, security_question_lock_counter = 3 WHERE id = 'jraven'")) {
			assertEquals(1, s.executeUpdate());
		}
		shell = new Shell(Display.getDefault());
		form = new ResetJravenForm(shell, Perspective.ID);
		form.setFunction("reset");
		form.createControl(shell, new WhiteSettings());
		// Text fields are collected in child order, so the first is read as the challenge and the
		// second is filled with the response.
		collect(shell);
		assertFalse(ok.isEnabled());
	}

	@AfterEach
	void closeAndReset() {
		shell.dispose();
		database.resetApplicationAccountForUser("jraven");
	}

	@Test
	void theComputedResponseResetsTheSystemAccount() throws Exception {
		// The expected response is the encrypted form of the challenge shown in the first field.
		texts.get(1).setText(SecurityManager.newInstance().encrypt(texts.get(0).getText()));
		pressOk();
		assertEquals(List.of("jraven Account has successfully been reset."), messages);
		// A successful reset stores the encrypted account ID as the password, zeroes both counters
		// and closes the shell.
		assertEquals(SecurityManager.newInstance().encrypt("jraven") + " 0 0", account());
		assertTrue(shell.isDisposed());
		assertTrue(form.isPassValidations());
	}

	@Test
	void aWrongResponseChangesNothing() throws Exception {
		texts.get(1).setText("wrong");
		pressOk();
		assertEquals(List.of("Incorrect Password"), messages);
		assertEquals("x 3 3", account());
		assertFalse(shell.isDisposed());
		assertFalse(form.isPassValidations());
	}

	/**
	 * Presses OK; a timer answers the modal message box, a native GTK dialog, by hiding it, which
	 * ends its open().
	 */
	private void pressOk() {
		Display display = shell.getDisplay();
		Runnable answer = new Runnable() {
			public void run() {
				// Asks SWT's GTK port for the modal dialog it currently shows. Until that dialog
				// is a MessageBox, the check runs again every 50 ms.
				Object dialog = display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
				if (dialog instanceof MessageBox) {
					messages.add(((MessageBox) dialog).getMessage());
					try {
						Field handle = MessageBox.class.getDeclaredField("handle");
						handle.setAccessible(true);
						// The handle field holds the native widget pointer. It is read by
						// reflection because MessageBox does not expose it.
						GTK.gtk_widget_hide(handle.getLong(dialog));
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				} else
					display.timerExec(50, this);
			}
		};
		display.timerExec(50, answer);
		try {
			ok.notifyListeners(SWT.Selection, new Event());
		} finally {
			// A delay of -1 cancels the timer, so a pending check cannot fire during a later test.
			display.timerExec(-1, answer);
		}
	}

	private String account() throws Exception {
		try (Connection c = database.getConnection(); PreparedStatement s = c.prepareStatement(
				"SELECT password, lock_counter, security_question_lock_counter FROM qms_user WHERE id = 'jraven'");
				ResultSet rs = s.executeQuery()) {
			rs.next();
			// Joins the password and both counters into one string, e.g. "x 3 3" right after
			// setup.
			return rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3);
		}
	}

	private void collect(Composite parent) {
		for (Control child : parent.getChildren()) {
			// The OK button is recognised by its label, ampersand mnemonic included.
			if (child instanceof Text)
				texts.add((Text) child);
			else if (child instanceof Button && "&OK".equals(((Button) child).getText()))
				ok = (Button) child;
			else if (child instanceof Composite)
				collect((Composite) child);
		}
	}
}

package org.brinorel.qms.security.ui.timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class LoginTimeOutManagerTest {

	private static void setTime(String name, long millis) throws Exception {
		Field field = LoginTimeOutManager.class.getDeclaredField(name);
		field.setAccessible(true);
		field.setLong(null, millis);
	}

	private static String text(Control control) {
		StringBuilder text = new StringBuilder(control instanceof Label ? ((Label) control).getText() : "");
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				text.append(text(child));
			}
		}
		return text.toString();
	}

	@Test
	void promptsWhenIdleAndForcesLogoutWhenUnanswered() throws Exception {
		Display display = Display.getDefault();
		setTime("DIALOG_OPEN_TIME", 0);
		setTime("TIME_OUT_CANCEL_TIME", 300);
		LoginTimeOutManager manager = LoginTimeOutManager.newInstance();
		// No workbench here: the current perspective is null, so the forced logout works on that session.
		ISession session = SessionManager.newInstance().getSession(null);
		try {
			manager.run(null); // idle: the prompt is queued on the display
			manager.run(null); // prompt unanswered, deadline not reached: nothing more
			assertNull(session.getAttribute("forceAutoSaveAll"));

			Thread.sleep(400);
			// Deadline passed: the editors are saved with auto-save forced, then the user is logged out;
			// saving needs the workbench, which the plain classpath lacks, so the logout stops there.
			assertThrows(IllegalStateException.class, () -> manager.run(null));
			assertEquals("true", session.getAttribute("forceAutoSaveAll"));
			assertEquals("false", session.getAttribute("enable508features"));

			long dismissed = System.currentTimeMillis();
			String prompt = dismissPrompt(display);
			assertTrue(prompt.matches("(?s)Session Time Out will occur at \\[\\d\\d:\\d\\d:\\d\\d .+\\]\\.\\s*"
					+ "Do you wish to cancel the Session Time Out\\?"), prompt);
			// Dismissing the prompt restarts the idle clock.
			assertTrue(manager.lastActivityTime >= dismissed);
		} finally {
			setTime("DIALOG_OPEN_TIME", 1000 * 60 * 10);
			setTime("TIME_OUT_CANCEL_TIME", 1000 * 60 * 5);
			manager.end();
			SessionManager.newInstance().removeSession(null);
		}
	}

	@Test
	void promptDismissedAfterTheEndSchedulesNoMoreChecks() throws Exception {
		setTime("DIALOG_OPEN_TIME", 0);
		LoginTimeOutManager manager = LoginTimeOutManager.newInstance();
		try {
			manager.run(null); // idle: the prompt is queued
			manager.end(); // the session ends while the prompt is up
			dismissPrompt(Display.getDefault());
			assertEquals(Job.NONE, manager.getState());
		} finally {
			setTime("DIALOG_OPEN_TIME", 1000 * 60 * 10);
			manager.cancel();
		}
	}

	/** Runs the display until the "Session Time Out" prompt is up, then closes it and returns its text. */
	private static String dismissPrompt(Display display) {
		String[] prompt = new String[1];
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("Session Time Out".equals(shell.getText())) {
						prompt[0] = text(shell);
						shell.close();
					}
				}
				if (prompt[0] == null) {
					display.timerExec(50, this);
				}
			}
		});
		while (prompt[0] == null) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return prompt[0];
	}
}

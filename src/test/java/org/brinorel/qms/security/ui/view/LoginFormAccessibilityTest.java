/*
 * Builds a login form while qms.settings points at a temporary file, turns on the form's first
 * checkbox and checks that the file then holds the new value beside the key it already had.
 * PropertiesUtil reads the property on every call, so the old value is restored in finally.
 */
package org.brinorel.qms.security.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.brinorel.qms.ui.widget.WhiteSettings;
import org.brinorel.qms.util.PropertiesUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The login form's accessibility checkbox starts from the settings and keeps its value
 * there, beside the other settings, for the next start.
 */
class LoginFormAccessibilityTest {

	@Test
	void checkboxValuePersistsInTheSettings() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		String settings = System.getProperty("qms.settings");
		File copy = File.createTempFile("qms", ".properties");
		copy.deleteOnExit();
		// The checkbox starts off, and an unrelated key is present, which must survive the
		// rewrite.
		Files.writeString(copy.toPath(), "DATABASE_VERSION=1.0.0\nenable508features=false\n");
		System.setProperty("qms.settings", copy.getPath());
		try {
			new LoginForm(shell, "org.brinorel.cart.perspective").createControl(shell, new WhiteSettings());
			Button checkBox = checkBox(shell);
			assertEquals(false, checkBox.getSelection());
			checkBox.setSelection(true);
			// setSelection sends no event by itself, so the listener is fired directly to make the
			// form save.
			checkBox.notifyListeners(SWT.Selection, null);
			String text = Files.readString(copy.toPath());
			assertTrue(text.contains("enable508features=true") && text.contains("DATABASE_VERSION=1.0.0"), text);
		} finally {
			shell.dispose();
			if (settings == null)
				System.clearProperty("qms.settings");
			else
				System.setProperty("qms.settings", settings);
		}
	}

	/**
	 * Searches depth first for the first check-style button and returns null when the tree has
	 * none.
	 */
	private static Button checkBox(Control control) {
		if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0)
			return (Button) control;
		if (control instanceof org.eclipse.swt.widgets.Composite)
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				Button found = checkBox(child);
				if (found != null)
					return found;
			}
		return null;
	}
}

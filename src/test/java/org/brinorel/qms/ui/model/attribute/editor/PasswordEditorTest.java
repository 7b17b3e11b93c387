/*
 * Builds a PasswordEditor on a two-column shell, records the value-change events of its input, and
 * drives the text field directly to compare field, value and events.
 */
package org.brinorel.qms.ui.model.attribute.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.brinorel.qms.ui.widget.WhiteSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * A password field is masked, what is typed becomes the value as it is typed, and setValue(null)
 * clears field and value (the forms do so after an error).
 */
class PasswordEditorTest {

	@Test
	void typedValueAndClearing() {
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new GridLayout(2, false));
		try {
			PasswordEditor editor = new PasswordEditor(new WhiteSettings());
			editor.setLabelText("Password");
			List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
			editor.getInput().addValueChangeListener(events::add);
			PasswordFieldEditor fieldEditor = (PasswordFieldEditor) editor.getFieldEditor(shell);
			// Called for its effect: the text field is read only after the controls are made.
			fieldEditor.getControls(shell);
			Text text = fieldEditor.getTextField();
			// A nonzero AND with SWT.PASSWORD means the field masks its input.
			assertNotEquals(0, text.getStyle() & SWT.PASSWORD);

			text.setText("secret");
			assertEquals("secret", editor.getValue());
			assertEquals(1, events.size());
			// The first event's old value is "" rather than null.
			assertEquals("", events.get(0).getOldValue());
			assertEquals("secret", events.get(0).getNewValue());

			// Clearing fires one more event, from "secret" to "", and leaves the count at two.
			editor.setValue(null);
			assertEquals("", text.getText());
			assertEquals("", editor.getValue());
			assertEquals("secret", events.get(1).getOldValue());
			assertEquals("", events.get(1).getNewValue());
			assertEquals(2, events.size());
		} finally {
			shell.dispose();
		}
	}
}

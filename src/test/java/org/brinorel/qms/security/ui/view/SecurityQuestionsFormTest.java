/*
 * Builds the questions form with no user and no prepopulation, collects its answer fields and
 * buttons from the control tree, and watches the OK button as answers are typed and cleared.
 */
package org.brinorel.qms.security.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.brinorel.qms.ui.widget.WhiteSettings;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The questions form in setup mode reads the typed answers through its editors and enables OK
 * from their change events once six are given.
 */
class SecurityQuestionsFormTest {

	@Test
	void okEnablesAtSixTypedAnswers() {
		Shell shell = new Shell(Display.getDefault());
		try {
			new SecurityQuestionsForm(shell, "test.questions.perspective").createControl(shell, new WhiteSettings());
			List<Text> answers = new ArrayList<Text>();
			List<Button> buttons = new ArrayList<Button>();
			collect(shell, answers, buttons);
			// The label carries the "&" mnemonic marker; get() throws if no such button was found.
			Button ok = buttons.stream().filter(b -> "&OK".equals(b.getText())).findFirst().get();
			// More than six answer fields exist, so OK depends on how many are filled, not on all
			// of them.
			assertTrue(answers.size() > 6);
			assertFalse(ok.isEnabled());

			for (int i = 0; i < 5; i++)
				answers.get(i).setText("answer " + i);
			assertFalse(ok.isEnabled());
			answers.get(5).setText("answer 5");
			assertTrue(ok.isEnabled());
			assertEquals(shell.getDefaultButton(), ok);

			// Blanking one answer drops the count to five and disables OK again.
			answers.get(2).setText("");
			assertFalse(ok.isEnabled());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Depth-first walk in child order; the tests use list positions, so that order matters.
	 */
	private static void collect(Composite parent, List<Text> texts, List<Button> buttons) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text)
				texts.add((Text) child);
			else if (child instanceof Button)
				buttons.add((Button) child);
			else if (child instanceof Composite)
				collect((Composite) child, texts, buttons);
		}
	}
}

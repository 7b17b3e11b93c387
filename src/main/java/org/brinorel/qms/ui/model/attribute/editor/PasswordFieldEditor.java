/*
 * Masks the typed text of a StringFieldEditorEx.
 */
package org.brinorel.qms.ui.model.attribute.editor;

import org.brinorel.qms.ui.widget.IWidgetSettings;
import org.eclipse.swt.SWT;

/**
 * A StringFieldEditorEx whose text is masked.
 */
public class PasswordFieldEditor extends StringFieldEditorEx {

	public PasswordFieldEditor(String labelText, IWidgetSettings settings) {
		super(labelText, settings);
	}

	@Override
	protected int getTextStyle() {
		// Keeps SWT.SINGLE | SWT.BORDER and adds SWT.PASSWORD; createTextWidget reads this only
		// when it makes the Text.
		return super.getTextStyle() | SWT.PASSWORD;
	}
}

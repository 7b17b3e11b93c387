/*
 * Edits a text value the way StringEditor does, but in a masked field.
 */
package org.brinorel.qms.ui.model.attribute.editor;

import org.brinorel.qms.ui.widget.IWidgetSettings;

/**
 * A StringEditor whose text is masked.
 */
public class PasswordEditor extends StringEditor {

	public PasswordEditor(IWidgetSettings settings) {
		super(settings);
	}

	@Override
	protected StringFieldEditorEx createTextFieldEditor() {
		// StringEditor.createFieldEditor still sets the validate strategy and text limit on this
		// editor.
		return new PasswordFieldEditor(getLabelText(), settings);
	}
}

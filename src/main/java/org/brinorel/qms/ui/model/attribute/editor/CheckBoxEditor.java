package org.brinorel.qms.ui.model.attribute.editor;

import org.brinorel.qms.ui.widget.IWidgetSettings;

/**
 * Edits a Boolean with a check box; the value is Boolean.FALSE when there is none.
 */
public class CheckBoxEditor extends PropertyEditor {

	public CheckBoxEditor(IWidgetSettings settings) {
		super(settings, Boolean.FALSE);
	}

	@Override
	protected QMSFieldEditor createFieldEditor() {
		return new CheckBoxFieldEditor(getLabelText(), settings);
	}
}

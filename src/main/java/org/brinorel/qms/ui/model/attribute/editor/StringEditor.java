package org.brinorel.qms.ui.model.attribute.editor;

import org.brinorel.qms.ui.widget.IWidgetSettings;

/**
 * Edits a line of text; the value is the text, "" when there is none.
 */
public class StringEditor extends PropertyEditor {

	private int validateStrategy = org.eclipse.jface.preference.StringFieldEditor.VALIDATE_ON_KEY_STROKE;
	private int textLimit = org.eclipse.jface.preference.StringFieldEditor.UNLIMITED;

	public StringEditor() {
		this(null);
	}

	public StringEditor(IWidgetSettings settings) {
		super(settings, "");
	}

	/**
	 * When the field checks its text: JFace's StringFieldEditor.VALIDATE_ON_KEY_STROKE or
	 * VALIDATE_ON_FOCUS_LOST. Set it before getFieldEditor.
	 */
	public void setValidateStrategy(int validateStrategy) {
		this.validateStrategy = validateStrategy;
	}

	/**
	 * The most characters the field takes. Set it before getFieldEditor.
	 */
	public void setTextLimit(int textLimit) {
		this.textLimit = textLimit;
	}

	@Override
	protected QMSFieldEditor createFieldEditor() {
		StringFieldEditorEx fieldEditor = createTextFieldEditor();
		fieldEditor.setValidateStrategy(validateStrategy);
		fieldEditor.setTextLimit(textLimit);
		return fieldEditor;
	}

	/**
	 * A field editor with a plain text; PasswordEditor masks it.
	 */
	protected StringFieldEditorEx createTextFieldEditor() {
		return new StringFieldEditorEx(getLabelText(), settings);
	}
}

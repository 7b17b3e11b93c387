package org.brinorel.qms.ui.model.attribute.editor;

import org.brinorel.qms.ui.widget.IWidgetSettings;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits one value through a field editor. The value lives in the input, whose listeners hear of
 * every change, set here or made by the user in the field; it is never null.
 */
public abstract class PropertyEditor {

	protected final IWidgetSettings settings;
	private final Object emptyValue;
	private final PropertyInput input;
	private String labelText = "";
	private QMSFieldEditor fieldEditor;

	/**
	 * @param settings the look of the field's controls, or null for the platform's own
	 * @param emptyValue the value when there is none
	 */
	protected PropertyEditor(IWidgetSettings settings, Object emptyValue) {
		this.settings = settings;
		this.emptyValue = emptyValue;
		input = new PropertyInput(emptyValue);
	}

	/**
	 * The text that names the field; set it before getFieldEditor.
	 */
	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public String getLabelText() {
		return labelText;
	}

	public Object getValue() {
		return input.getValue();
	}

	/**
	 * Sets the value and shows it in the field; null clears both.
	 */
	public void setValue(Object value) {
		Object newValue = value == null ? emptyValue : value;
		input.setValue(newValue);
		if (fieldEditor != null)
			fieldEditor.showValue(newValue);
	}

	public PropertyInput getInput() {
		return input;
	}

	/**
	 * The field editor, made on the first call and the same one after. Its controls are made by its
	 * getControls(parent), so parent is not used here and later calls may pass any.
	 */
	public QMSFieldEditor getFieldEditor(Composite parent) {
		if (fieldEditor == null) {
			fieldEditor = createFieldEditor();
			fieldEditor.setPropertyChangeListener(event -> {
				if (FieldEditor.VALUE.equals(event.getProperty()))
					input.setValue(event.getNewValue());
			});
		}
		return fieldEditor;
	}

	/**
	 * A new field editor for this kind of value, labelled with getLabelText().
	 */
	protected abstract QMSFieldEditor createFieldEditor();

	/**
	 * Disposes the field's controls.
	 */
	public void dispose() {
		if (fieldEditor != null)
			fieldEditor.dispose();
	}
}

package org.brinorel.qms.ui.model.attribute.editor;

import org.brinorel.qms.ui.widget.IWidgetSettings;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * JFace's StringFieldEditor with its label and text made when asked, in two cells of the form's
 * own grid, its text open to the form, and a read-only mode.
 */
public class StringFieldEditor extends org.eclipse.jface.preference.StringFieldEditor implements QMSFieldEditor {

	private final IWidgetSettings settings;
	private boolean editable = true;

	/**
	 * @param settings the look of the controls, or null for the platform's own
	 */
	public StringFieldEditor(String labelText, IWidgetSettings settings) {
		init(labelText, labelText);
		this.settings = settings;
	}

	/**
	 * [0] the label, [1] the text. The form's grid keeps its own layout.
	 */
	public Control[] getControls(Composite parent) {
		if (getTextControl() == null) {
			doFillIntoGrid(parent, getNumberOfControls());
			getTextControl().setEditable(editable);
			if (settings != null) {
				settings.setupControl(getLabelControl());
				settings.setupControl(getTextControl());
			}
		}
		return new Control[] { getLabelControl(), getTextControl() };
	}

	@Override
	public Text getTextControl() {
		return super.getTextControl();
	}

	/**
	 * The text's accessible, through which the form names the field to assistive technology.
	 */
	public Accessible getAccessible() {
		return getTextControl().getAccessible();
	}

	public void showValue(Object value) {
		setStringValue(value.toString());
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		if (getTextControl() != null)
			getTextControl().setEditable(editable);
	}

	@Override
	public void dispose() {
		Control[] controls = { getLabelControl(), getTextControl() };
		for (Control control : controls) {
			if (control != null)
				control.dispose();
		}
	}
}

package org.brinorel.qms.ui.model.attribute.editor;

import org.brinorel.qms.ui.widget.IWidgetSettings;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A label cell and a check box cell. The check box shows the text the field editor was made with;
 * the label shows the label text, which setLabelText changes (a form may blank it and name the
 * field to assistive technology instead). Each click is reported with Boolean values.
 */
public class CheckBoxFieldEditor implements QMSFieldEditor {

	private final String text;
	private final IWidgetSettings settings;
	private String labelText;
	private boolean editable = true;
	private Label label;
	private Button checkBox;
	private IPropertyChangeListener listener;
	private AccessibleListener accessibleListener;

	/**
	 * @param settings the look of the controls, or null for the platform's own
	 */
	public CheckBoxFieldEditor(String text, IWidgetSettings settings) {
		this.text = text;
		this.labelText = text;
		this.settings = settings;
	}

	/**
	 * [0] the label, [1] the check box.
	 */
	public Control[] getControls(Composite parent) {
		if (checkBox == null) {
			label = new Label(parent, SWT.NONE);
			label.setText(labelText);
			checkBox = new Button(parent, SWT.CHECK);
			checkBox.setText(text);
			checkBox.setEnabled(editable);
			checkBox.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> fireValueChanged()));
			if (accessibleListener != null)
				label.getAccessible().addAccessibleListener(accessibleListener);
			if (settings != null) {
				settings.setupControl(label);
				settings.setupControl(checkBox);
			}
		}
		return new Control[] { label, checkBox };
	}

	private void fireValueChanged() {
		if (listener != null) {
			boolean selected = checkBox.getSelection();
			listener.propertyChange(new PropertyChangeEvent(this, FieldEditor.VALUE, Boolean.valueOf(!selected),
					Boolean.valueOf(selected)));
		}
	}

	private boolean hasControls() {
		return checkBox != null && !checkBox.isDisposed();
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
		if (hasControls())
			label.setText(labelText);
	}

	/**
	 * Names the field to assistive technology through its label.
	 */
	public void setAccessibleListener(AccessibleListener accessibleListener) {
		this.accessibleListener = accessibleListener;
		if (hasControls())
			label.getAccessible().addAccessibleListener(accessibleListener);
	}

	/**
	 * The check box's accessible.
	 */
	public Accessible getAccessible() {
		return checkBox.getAccessible();
	}

	/**
	 * The check box, which takes the focus.
	 */
	public Control getFocusControl() {
		return checkBox;
	}

	public void showValue(Object value) {
		if (hasControls())
			checkBox.setSelection(Boolean.parseBoolean(value.toString()));
	}

	public void setPropertyChangeListener(IPropertyChangeListener listener) {
		this.listener = listener;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		if (hasControls())
			checkBox.setEnabled(editable);
	}

	public void setFocus() {
		if (hasControls())
			checkBox.setFocus();
	}

	public void dispose() {
		if (hasControls()) {
			label.dispose();
			checkBox.dispose();
		}
	}
}

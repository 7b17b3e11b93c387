package org.brinorel.qms.ui.model.attribute.editor;

import org.brinorel.qms.ui.widget.IWidgetSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A StringFieldEditor that reports each edit as it is made, not only when the field is left, so a
 * form can react while the user types.
 */
public class StringFieldEditorEx extends StringFieldEditor {

	public StringFieldEditorEx(String labelText, IWidgetSettings settings) {
		super(labelText, settings);
	}

	/**
	 * The text control, as getTextControl gives it.
	 */
	public Text getTextField() {
		return getTextControl();
	}

	@Override
	protected Text createTextWidget(Composite parent) {
		Text text = new Text(parent, getTextStyle());
		text.addModifyListener(event -> valueChanged());
		return text;
	}

	/**
	 * The style of the text: one line with a border.
	 */
	protected int getTextStyle() {
		return SWT.SINGLE | SWT.BORDER;
	}
}

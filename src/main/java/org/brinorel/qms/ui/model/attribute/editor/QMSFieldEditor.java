package org.brinorel.qms.ui.model.attribute.editor;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A field editor that makes its controls in a form's grid when asked, shows the value it is given
 * and reports the user's changes as JFace FieldEditor.VALUE events.
 */
public interface QMSFieldEditor {

	/**
	 * Makes the controls in parent on the first call, one grid cell each, and returns them.
	 */
	Control[] getControls(Composite parent);

	/**
	 * Shows value in the controls made so far.
	 */
	void showValue(Object value);

	/**
	 * The listener that hears of the user's changes.
	 */
	void setPropertyChangeListener(IPropertyChangeListener listener);

	void setEditable(boolean editable);

	void setFocus();

	/**
	 * Disposes the controls.
	 */
	void dispose();
}

package org.brinorel.qms.ui.forms;

import org.brinorel.qms.ui.widget.IWidgetSettings;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A form that a dialog places into its shell. createControl keeps the parent in composite and lets
 * createClientArea build the form's controls there.
 */
public abstract class DefaultForm {

	/**
	 * The parent that createControl was given.
	 */
	protected Composite composite;

	/**
	 * Builds the form in parent with the given look and returns its top control.
	 */
	public Control createControl(Composite parent, IWidgetSettings settings) {
		composite = parent;
		return createClientArea(parent, settings);
	}

	/**
	 * Builds the form's controls in parent and returns the top one. This one gives an empty
	 * composite with the settings' look, for a form that shows nothing of its own.
	 */
	protected Control createClientArea(Composite parent, IWidgetSettings settings) {
		Composite area = new Composite(parent, settings.getStyle("Composite.Style"));
		settings.setupControl(area);
		return area;
	}

	/**
	 * Lets go of the parent; the controls go with their shell.
	 */
	public void dispose() {
		composite = null;
	}
}

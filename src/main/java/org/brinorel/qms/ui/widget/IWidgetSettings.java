package org.brinorel.qms.ui.widget;

import org.eclipse.swt.widgets.Control;

/**
 * The look that a form gives its controls: the style bits to create them with and the colours to
 * set on them once created.
 */
public interface IWidgetSettings {

	/**
	 * The SWT style bits for the kind of control that key names, e.g. "Composite.Style" or
	 * "Button.Style".
	 */
	int getStyle(String key);

	/**
	 * Gives a created control this look.
	 */
	void setupControl(Control control);
}

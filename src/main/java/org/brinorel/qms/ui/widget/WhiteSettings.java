package org.brinorel.qms.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Plain controls on a white background: push buttons for "Button.Style", no style bits for
 * anything else.
 */
public class WhiteSettings implements IWidgetSettings {

	public int getStyle(String key) {
		if ("Button.Style".equals(key))
			return SWT.PUSH;
		return SWT.NONE;
	}

	/**
	 * Makes the control's background white. Buttons keep the platform's look: on GTK a background
	 * of their own hides a check box's mark and whitens the default button's text.
	 */
	public void setupControl(Control control) {
		if (control instanceof Button)
			return;
		control.setBackground(control.getDisplay().getSystemColor(SWT.COLOR_WHITE));
	}
}

package org.brinorel.qms.ui.widget;

import org.eclipse.swt.SWT;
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

	public void setupControl(Control control) {
		control.setBackground(control.getDisplay().getSystemColor(SWT.COLOR_WHITE));
	}
}

package org.brinorel.qms.rcp;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The perspectives of the applications (the cart application's and the
 * default one) and the start perspective. Each holds the editor area alone:
 * the views of an application come from the plug-ins that contribute them.
 */
public class ApplicationPerspective implements IPerspectiveFactory {

	/**
	 * Lays out the perspective: the editor area only.
	 * 
	 * @param layout
	 *            the page layout
	 */
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
	}
}

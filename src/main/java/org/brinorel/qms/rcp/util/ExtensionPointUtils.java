package org.brinorel.qms.rcp.util;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Reads contributions to extension points from the extension registry.
 */
public final class ExtensionPointUtils {

	private ExtensionPointUtils() {
	}

	/**
	 * The configuration elements contributed to an extension point.
	 * 
	 * @param extensionPointId
	 *            the extension point's full id
	 * @return the elements, empty when there are none
	 */
	public static IConfigurationElement[] getConfigurationElementsById(
			String extensionPointId) {
		return Platform.getExtensionRegistry().getConfigurationElementsFor(
				extensionPointId);
	}
}

package org.brinorel.qms.topic.util;

import org.brinorel.qms.util.PropertiesUtil;

/**
 * Facts about this installation's data model that the settings file holds.
 */
public final class DataModelUtil {

	private DataModelUtil() {
	}

	/**
	 * Tells whether this installation is a client, one that uses a database on another machine
	 * (the setting CLIENT=true).
	 *
	 * @return true for a client installation
	 */
	public static boolean isClient() {
		return Boolean.parseBoolean(PropertiesUtil.getProperty("CLIENT", "false").trim());
	}
}

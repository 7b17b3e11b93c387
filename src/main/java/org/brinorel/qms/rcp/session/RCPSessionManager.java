package org.brinorel.qms.rcp.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the one session of the program itself (not of an application), such as its File menu.
 */
public class RCPSessionManager {

	private static final RCPSessionManager INSTANCE = new RCPSessionManager();

	private final Map<String, Object> currentSession = Collections.synchronizedMap(new HashMap<String, Object>());

	private RCPSessionManager() {
	}

	/**
	 * @return the single instance
	 */
	public static RCPSessionManager newInstance() {
		return INSTANCE;
	}

	/**
	 * @return the program's session attributes
	 */
	public Map<String, Object> getCurrentSession() {
		return currentSession;
	}
}

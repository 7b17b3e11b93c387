package org.brinorel.qms.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one session per application, keyed by the application's perspective id.
 */
public class SessionManager {

	private static final SessionManager INSTANCE = new SessionManager();

	private final Map<String, ISession> sessions = new LinkedHashMap<String, ISession>();

	private final Map<String, Map<String, Object>> setUps = new HashMap<String, Map<String, Object>>();

	private ISession activeSession;

	private SessionManager() {
	}

	/**
	 * @return the single instance
	 */
	public static SessionManager newInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the session of an application, creating one with the application's set-up when there
	 * is none.
	 *
	 * @param perspectiveId the application's perspective id
	 * @return the session
	 */
	public synchronized ISession getSession(String perspectiveId) {
		ISession session = sessions.get(perspectiveId);
		if (session == null) {
			session = new Session();
			sessions.put(perspectiveId, session);
			setUp(session, setUps.get(perspectiveId));
		}
		return session;
	}

	/**
	 * Sets the attributes that every session of an application carries, one made after a discard
	 * too, and puts them into its session.
	 *
	 * @param perspectiveId the application's perspective id
	 * @param attributes the attributes by name
	 */
	public synchronized void setSessionSetUp(String perspectiveId, Map<String, Object> attributes) {
		setUps.put(perspectiveId, attributes);
		setUp(getSession(perspectiveId), attributes);
	}

	private static void setUp(ISession session, Map<String, Object> attributes) {
		if (attributes != null) {
			for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
				session.setAttribute(attribute.getKey(), attribute.getValue());
			}
		}
	}

	/**
	 * @param perspectiveId the application's perspective id
	 * @return the removed session, or null when there was none
	 */
	public synchronized ISession removeSession(String perspectiveId) {
		return sessions.remove(perspectiveId);
	}

	/**
	 * @return a snapshot of the sessions by perspective id, which callers may iterate while
	 *         sessions change
	 */
	public synchronized Map<String, ISession> getActiveSessions() {
		return Collections.unmodifiableMap(new LinkedHashMap<String, ISession>(sessions));
	}

	/**
	 * Marks the session that is in use; null when none is.
	 *
	 * @param session the session, or null
	 */
	public synchronized void setActiveSession(ISession session) {
		activeSession = session;
	}
}

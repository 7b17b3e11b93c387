package org.brinorel.qms.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session whose attributes live in memory; safe to use from the timeout thread too.
 */
public class Session implements ISession {

	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public void invalidate() {
		attributes.clear();
	}
}

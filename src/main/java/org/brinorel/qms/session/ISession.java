package org.brinorel.qms.session;

/**
 * The attributes of one application's session, kept under string keys.
 */
public interface ISession {

	/**
	 * @param name the attribute's key
	 * @return the attribute's value, or null when it is not set
	 */
	Object getAttribute(String name);

	/**
	 * Sets an attribute; a null value removes it.
	 *
	 * @param name the attribute's key
	 * @param value the value
	 */
	void setAttribute(String name, Object value);

	/**
	 * @param name the attribute's key
	 */
	void removeAttribute(String name);

	/**
	 * Clears every attribute.
	 */
	void invalidate();
}

package org.brinorel.qms.security;

import org.brinorel.qms.exception.QMSException;

/**
 * A failure of the security services, or a refusal of access.
 */
public class SecurityException extends QMSException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public SecurityException(String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public SecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}

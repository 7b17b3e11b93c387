package org.brinorel.qms.exception;

/**
 * The platform's checked exception.
 */
public class QMSException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public QMSException(String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public QMSException(String message, Throwable cause) {
		super(message, cause);
	}
}

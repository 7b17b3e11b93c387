package org.brinorel.qms.expression.engine.exception;

import org.brinorel.qms.exception.QMSException;

/**
 * A failure to evaluate data, with a severity: one of INFO is not reported to the user.
 */
public class ExpressionEngineException extends QMSException {

	private static final long serialVersionUID = 1L;

	/**
	 * How serious the failure is.
	 */
	public enum Severity {
		INFO, WARNING, ERROR
	}

	private final Severity severity;

	/**
	 * @param message the message
	 * @param severity how serious the failure is
	 */
	public ExpressionEngineException(String message, Severity severity) {
		super(message);
		this.severity = severity;
	}

	/**
	 * @return how serious the failure is
	 */
	public Severity getSeverity() {
		return severity;
	}
}

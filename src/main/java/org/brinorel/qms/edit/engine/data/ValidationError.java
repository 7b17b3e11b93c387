package org.brinorel.qms.edit.engine.data;

/**
 * One failed rule: a code that callers test and a message that the user reads.
 */
public class ValidationError {

	private final String code;

	private final String message;

	/**
	 * @param code the rule's code
	 * @param message the text shown to the user
	 */
	public ValidationError(String code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * @return the rule's code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @return the text shown to the user
	 */
	public String getMessage() {
		return message;
	}
}

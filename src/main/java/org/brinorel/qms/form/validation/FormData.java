package org.brinorel.qms.form.validation;

import org.brinorel.qms.expression.engine.data.SingleData;

/**
 * One value of a form, as it is handed to validation.
 */
public class FormData {

	private final SingleData data;

	/**
	 * @param data the value
	 */
	public FormData(SingleData data) {
		this.data = data;
	}

	/**
	 * @return the value
	 */
	public SingleData getData() {
		return data;
	}
}

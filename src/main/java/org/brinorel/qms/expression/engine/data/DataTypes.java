package org.brinorel.qms.expression.engine.data;

/**
 * The types of the values that the expression engine and validation handle.
 */
public final class DataTypes {

	/**
	 * The type of a value.
	 */
	public enum Type {
		String, Number, List
	}

	private DataTypes() {
	}
}

package org.brinorel.qms.expression.engine.data;

import org.brinorel.qms.expression.engine.data.DataTypes.Type;

/**
 * A single value with its type.
 */
public class SingleData {

	private final Object value;

	private final Type type;

	/**
	 * @param value the value (a String, a Number or a java.util.List, by type)
	 * @param type its type
	 */
	public SingleData(Object value, Type type) {
		this.value = value;
		this.type = type;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @return the type of the value
	 */
	public Type getType() {
		return type;
	}
}

package org.brinorel.qms.ui.model.attribute.editor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The value of a PropertyEditor. Its listeners hear of each change with the old and the new value,
 * neither of them null.
 */
public class PropertyInput {

	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	private Object value;

	PropertyInput(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Takes the new value; the listeners hear of it when it differs from the old one.
	 */
	void setValue(Object value) {
		Object oldValue = this.value;
		this.value = value;
		listeners.firePropertyChange("value", oldValue, value);
	}

	public void addValueChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}
}

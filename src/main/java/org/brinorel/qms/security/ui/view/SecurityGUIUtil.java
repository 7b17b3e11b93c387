package org.brinorel.qms.security.ui.view;

import java.util.List;
import java.util.Map;

import org.brinorel.qms.edit.engine.data.ValidationError;

/**
 * Helpers that the security forms share.
 */
public class SecurityGUIUtil {

	private SecurityGUIUtil() {
	}

	/**
	 * The text of the "Error(s)" dialogs: each error's message on a line of its own, field by field
	 * in the map's order.
	 */
	public static String formatValidationResults(Map<String, List<ValidationError>> results) {
		StringBuilder text = new StringBuilder();
		for (List<ValidationError> errors : results.values()) {
			for (ValidationError error : errors) {
				if (text.length() > 0)
					text.append('\n');
				text.append(error.getMessage());
			}
		}
		return text.toString();
	}
}

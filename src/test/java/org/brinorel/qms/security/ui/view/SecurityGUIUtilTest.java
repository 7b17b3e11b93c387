/*
 * Checks that formatValidationResults joins the messages of all fields into newline-separated text
 * with no trailing newline, leaving out the error codes.
 */
package org.brinorel.qms.security.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brinorel.qms.edit.engine.data.ValidationError;
import org.junit.jupiter.api.Test;

/**
 * The "Error(s)" text puts every error's message on a line of its own.
 */
class SecurityGUIUtilTest {

	@Test
	void oneMessageALine() {
		// A LinkedHashMap keeps field order, so the expected text is fixed: both new-password
		// messages, then the confirmation's.
		Map<String, List<ValidationError>> results = new LinkedHashMap<String, List<ValidationError>>();
		results.put("LOGIN_NEW_PASSWORD", Arrays.asList(new ValidationError("1", "Too short."),
				new ValidationError("2", "Contains the user id.")));
		results.put("LOGIN_CONFIRM_NEW_PASSWORD", Collections.singletonList(new ValidationError("3", "No match.")));

		assertEquals("Too short.\nContains the user id.\nNo match.", SecurityGUIUtil.formatValidationResults(results));
	}
}

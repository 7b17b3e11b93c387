/*
 * Checks by reflection that each public static String field of Messages holds a text once the
 * class has loaded.
 */
package com.eldano.qutf.security.ui.i18n.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

/**
 * The NLS bundle gives every public field of Messages its text.
 */
public class MessagesTest {

	@Test
	public void everyFieldHasItsMessage() throws Exception {
		for (Field field : Messages.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
				String text = (String) field.get(null);
				assertNotNull(text, field.getName());
				// A field with no key in the NLS bundle is given a text with this prefix rather
				// than left null, so assertNotNull alone would not catch it.
				assertFalse(text.startsWith("NLS missing message"), field.getName());
			}
		}
	}
}

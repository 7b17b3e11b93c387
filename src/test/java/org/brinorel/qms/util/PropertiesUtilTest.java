package org.brinorel.qms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * A setting written by the program (the accessibility checkbox's) is in the file for the next
 * start, beside the settings that were there.
 */
class PropertiesUtilTest {

	@Test
	void aWrittenSettingPersistsBesideTheOthers() throws Exception {
		String settings = System.getProperty("qms.settings");
		File copy = File.createTempFile("qms", ".properties");
		copy.deleteOnExit();
		Files.writeString(copy.toPath(), "DATABASE_VERSION=1.0.0\nCLIENT=false\n");
		System.setProperty("qms.settings", copy.getPath());
		try {
			PropertiesUtil.setProperty("enable508features", "false");
			String text = Files.readString(copy.toPath());
			assertTrue(text.contains("enable508features=false") && text.contains("DATABASE_VERSION=1.0.0"), text);
			assertEquals("false", PropertiesUtil.getProperty("enable508features", "na"));
		} finally {
			if (settings == null)
				System.clearProperty("qms.settings");
			else
				System.setProperty("qms.settings", settings);
		}
	}
}

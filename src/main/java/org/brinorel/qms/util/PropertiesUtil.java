package org.brinorel.qms.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The program's settings file: the file named by the system property <code>qms.settings</code>,
 * or <code>qms.properties</code> in the working directory. Every call reads the file, and
 * setProperty writes it back, so the settings survive a restart.
 */
public final class PropertiesUtil {

	private static final String SETTINGS_FILE_PROPERTY = "qms.settings";

	private PropertiesUtil() {
	}

	/**
	 * Returns the value of a setting.
	 *
	 * @param key the setting's name
	 * @return its value, or null when the file does not hold it
	 */
	public static String getProperty(String key) {
		return load().getProperty(key);
	}

	/**
	 * Returns the value of a setting.
	 *
	 * @param key the setting's name
	 * @param def the value returned when the file does not hold it
	 * @return its value, or def
	 */
	public static String getProperty(String key, String def) {
		return load().getProperty(key, def);
	}

	/**
	 * Sets a setting and writes the settings file.
	 *
	 * @param key the setting's name
	 * @param value its new value
	 */
	public static synchronized void setProperty(String key, String value) {
		Properties properties = load();
		properties.setProperty(key, value);
		File file = settingsFile();
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write the settings file " + file.getAbsolutePath(), e);
		}
	}

	private static synchronized Properties load() {
		Properties properties = new Properties();
		File file = settingsFile();
		if (!file.isFile())
			return properties;
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the settings file " + file.getAbsolutePath(), e);
		}
		return properties;
	}

	private static File settingsFile() {
		return new File(System.getProperty(SETTINGS_FILE_PROPERTY, "qms.properties"));
	}
}

package org.brinorel.qms.database;

/**
 * Gives access to the program's database. A plain lazy singleton, so it works with or without
 * the OSGi framework.
 */
public final class DatabasePlugin {

	private static DatabasePlugin plugin;

	private final IDatabase embeddedDatabase = new EmbeddedDatabase();

	private DatabasePlugin() {
	}

	/**
	 * Returns the single instance.
	 *
	 * @return the plugin
	 */
	public static synchronized DatabasePlugin getDefault() {
		if (plugin == null)
			plugin = new DatabasePlugin();
		return plugin;
	}

	/**
	 * Returns the database of an application. Every application of this installation keeps its
	 * data in the one database that the settings file names.
	 *
	 * @param perspectiveId the application's perspective id
	 * @return the database
	 */
	public IDatabase getEmbeddedDatabase(String perspectiveId) {
		return embeddedDatabase;
	}
}

package org.brinorel.qms.database;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The program's own database: a MariaDB database named by the settings file.
 */
public interface IDatabase {

	/** Configuration key of the database server's host. */
	String HOST = "DATABASE_HOST";
	/** Configuration key of the database server's port. */
	String PORT = "DATABASE_PORT";
	/** Configuration key of the database's name. */
	String NAME = "DATABASE_NAME";
	/** Configuration key of the database user. */
	String USER = "DATABASE_USER";
	/** Configuration key of the database user's password. */
	String PASSWORD = "DATABASE_PASSWORD";

	/**
	 * Opens a new connection, which the caller closes. The first connection of the process also
	 * creates the tables and the product's system account when they are missing.
	 *
	 * @return an open connection
	 * @throws SQLException when the database cannot be reached or prepared
	 */
	Connection getConnection() throws SQLException;

	/**
	 * Tells whether the database server runs on this machine (its host is a loopback address).
	 *
	 * @return true for a local database
	 */
	boolean isLocalHost();

	/**
	 * Dumps the database into a new timestamped file of the archive folder. A failure is reported
	 * to the user.
	 *
	 * @return the archive written, or null when it failed
	 */
	File archiveDatabase();

	/**
	 * Resets an application account: its password becomes its encrypted id again and its lock
	 * counters clear.
	 *
	 * @param id the account's user id
	 * @return 0 on success, 1 when there is no such account, -1 when the database failed
	 */
	int resetApplicationAccountForUser(String id);

	/**
	 * Returns the connection settings under the keys HOST, PORT, NAME, USER and PASSWORD.
	 *
	 * @return a new Properties object
	 */
	Properties getConfiguration();
}

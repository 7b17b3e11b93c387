/*
 * Connects to the configured MariaDB server over JDBC and, on the first successful connection of
 * this instance, runs the bundled schema script and adds the active product's system account if it
 * is missing. getConnection builds its URL from getConfiguration, which reads the settings on
 * every call and falls back to defaults. The prepared flag, guarded by the instance lock, lets the
 * preparation succeed once; a failed preparation leaves it false, so the next call tries again.
 */
package org.brinorel.qms.database;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Properties;

import org.brinorel.qms.database.mysql.client.DatabaseBackupUtil;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.rcp.util.ProductUtil;
import org.brinorel.qms.security.manager.SecurityManager;
import org.brinorel.qms.util.PropertiesUtil;

/**
 * The MariaDB database that the settings file names, reached over JDBC.
 */
class EmbeddedDatabase implements IDatabase {

	private static final String SCHEMA = "/org/brinorel/qms/database/schema.sql";

	private boolean prepared;

	@Override
	public Connection getConnection() throws SQLException {
		try {
			Class.forName("org.mariadb.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			// A missing driver surfaces as an SQLException, so callers handle a single exception
			// type.
			throw new SQLException("The MariaDB JDBC driver is missing", e);
		}
		Properties config = getConfiguration();
		String url = "jdbc:mariadb://" + config.getProperty(HOST) + ":" + config.getProperty(PORT) + "/"
				+ config.getProperty(NAME) + "?createDatabaseIfNotExist=true";
		Connection connection = DriverManager.getConnection(url, config.getProperty(USER), config.getProperty(PASSWORD));
		// Only the check-and-prepare step is serialized, so two first callers cannot both run the
		// schema.
		synchronized (this) {
			if (!prepared) {
				try {
					prepare(connection);
				} catch (SQLException | RuntimeException e) {
					// Closing the connection here keeps a failed preparation from leaking it.
					connection.close();
					throw e;
				}
				prepared = true;
			}
		}
		return connection;
	}

	/**
	 * Creates the missing tables and the product's system account, whose password is its own id.
	 */
	private void prepare(Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			// Splits on every semicolon, so no statement in the script may contain one inside a
			// literal; blank pieces, such as the text after the last semicolon, are skipped.
			for (String sql : readSchema().split(";")) {
				if (!sql.isBlank())
					statement.execute(sql);
			}
		}
		// The SELECT makes a rerun insert no duplicate account.
		String id = ProductUtil.getActiveProduct().toLowerCase();
		try (PreparedStatement select = connection.prepareStatement("SELECT 1 FROM qms_user WHERE id = ?")) {
			select.setString(1, id);
			try (ResultSet rs = select.executeQuery()) {
				if (rs.next())
					return;
			}
		}
		try (PreparedStatement insert = connection.prepareStatement("INSERT INTO qms_user "
				+ "(id, password, first_name, last_name, expiration_date, super_user) VALUES (?, ?, ?, ?, ?, ?)")) {
			insert.setString(1, id);
			// The same value that resetApplicationAccountForUser writes back.
			insert.setString(2, SecurityManager.newInstance().encrypt(id));
			insert.setString(3, "System");
			insert.setString(4, "Account");
			insert.setDate(5, Date.valueOf(LocalDate.now().plusDays(SecurityManager.PASSWORD_LIFETIME_DAYS)));
			insert.setBoolean(6, true);
			insert.executeUpdate();
		}
	}

	private static String readSchema() throws SQLException {
		try (InputStream in = EmbeddedDatabase.class.getResourceAsStream(SCHEMA)) {
			// A missing resource fails the same way as an unreadable one.
			if (in == null)
				throw new SQLException("Missing resource " + SCHEMA);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SQLException("Cannot read " + SCHEMA, e);
		}
	}

	@Override
	public boolean isLocalHost() {
		try {
			// A host that cannot be resolved counts as remote.
			return InetAddress.getByName(getConfiguration().getProperty(HOST)).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	@Override
	public File archiveDatabase() {
		return new DatabaseBackupUtil().archive(getConfiguration());
	}

	@Override
	public int resetApplicationAccountForUser(String id) {
		try (Connection connection = getConnection();
				PreparedStatement update = connection.prepareStatement("UPDATE qms_user SET password = ?, "
						+ "lock_counter = 0, security_question_lock_counter = 0 WHERE id = ?")) {
			update.setString(1, SecurityManager.newInstance().encrypt(id));
			update.setString(2, id);
			// Exactly one updated row gives 0, and no matching id gives 1.
			return update.executeUpdate() == 1 ? 0 : 1;
		} catch (SQLException e) {
			ExceptionHandler.handleException(e, false);
			return -1;
		}
	}

	@Override
	public Properties getConfiguration() {
		// A new object on every call, so a changed setting applies to the next connection.
		Properties config = new Properties();
		config.setProperty(HOST, PropertiesUtil.getProperty(HOST, "127.0.0.1"));
		config.setProperty(PORT, PropertiesUtil.getProperty(PORT, "3307"));
		config.setProperty(NAME, PropertiesUtil.getProperty(NAME, "qms"));
		config.setProperty(USER, PropertiesUtil.getProperty(USER, "qms"));
		config.setProperty(PASSWORD, PropertiesUtil.getProperty(PASSWORD, ""));
		return config;
	}
}

package org.brinorel.qms.database.mysql.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.brinorel.qms.database.DatabasePlugin;
import org.brinorel.qms.database.IDatabase;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.exception.QMSException;
import org.brinorel.qms.util.LogUtils;
import org.brinorel.qms.util.PropertiesUtil;

/**
 * Archives and restores the program's database with the MariaDB client programs mysqldump and
 * mysql. An archive starts with a line naming the DATABASE_VERSION it was made at, so that a
 * restore can refuse a backup of an older version.
 */
public class DatabaseBackupUtil {

	private static final String VERSION_LINE = "-- DATABASE_VERSION=";

	/**
	 * Archives the database of an application into the archive folder.
	 *
	 * @param perspectiveId the application's perspective id
	 * @return the archive written, or null when it failed
	 */
	public File archiveDatabase(String perspectiveId) {
		return DatabasePlugin.getDefault().getEmbeddedDatabase(perspectiveId).archiveDatabase();
	}

	/**
	 * Dumps a database into a new timestamped .sql file of the archive folder (the setting
	 * ARCHIVE_FOLDER). A failure is reported to the user.
	 *
	 * @param configuration the connection settings, as IDatabase.getConfiguration gives them
	 * @return the archive written, or null when it failed
	 */
	public File archive(Properties configuration) {
		File folder = new File(PropertiesUtil.getProperty("ARCHIVE_FOLDER", "archive"));
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmssSSS").format(new Date());
		File archive = new File(folder, configuration.getProperty(IDatabase.NAME) + "-" + stamp + ".sql");
		try {
			Files.createDirectories(folder.toPath());
			Files.writeString(archive.toPath(), VERSION_LINE + PropertiesUtil.getProperty("DATABASE_VERSION", "") + "\n",
					StandardCharsets.ISO_8859_1);
			runClient(configuration, List.of("mysqldump", "--single-transaction"), ProcessBuilder.Redirect.PIPE,
					ProcessBuilder.Redirect.appendTo(archive));
			return archive;
		} catch (IOException | QMSException e) {
			archive.delete();
			ExceptionHandler.handleException(new QMSException("The database could not be archived to " + archive, e), true);
		} catch (InterruptedException e) {
			archive.delete();
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/**
	 * Sets how often InnoDB flushes its log (innodb_flush_log_at_trx_commit): 2 makes a restore
	 * faster, 1 is the safe setting for normal work. A failure is only logged.
	 *
	 * @param database the database whose server is set
	 * @param level the new value
	 */
	public void speedUpRestore(IDatabase database, int level) {
		try (Connection connection = database.getConnection();
				PreparedStatement statement = connection.prepareStatement("SET GLOBAL innodb_flush_log_at_trx_commit = ?")) {
			statement.setInt(1, level);
			statement.execute();
		} catch (SQLException e) {
			ExceptionHandler.handleException(e, false);
		}
	}

	/**
	 * Lets the user pick a backup file and loads it into the database.
	 *
	 * @param configuration the connection settings, as IDatabase.getConfiguration gives them
	 * @param function the operation the file is picked for, shown in the file dialog's title
	 * @return 0 when restored, -1 when the mysql client failed, -2 when the backup was made at an
	 *         older DATABASE_VERSION than the settings name (or names none), -4 when the user
	 *         cancelled
	 */
	public int restore(Properties configuration, String function) {
		String path = chooseBackupFile(function);
		if (path == null)
			return -4;
		File backup = new File(path);
		String source = DatabaseBackupUtil.class.getName() + ".restore";
		try {
			if (isOlderThanSettings(backup))
				return -2;
			runClient(configuration, List.of("mysql"), ProcessBuilder.Redirect.from(backup), ProcessBuilder.Redirect.DISCARD);
			LogUtils.log("Restored the database " + configuration.getProperty(IDatabase.NAME) + " from " + backup, source);
			return 0;
		} catch (IOException | QMSException e) {
			LogUtils.log("Restoring from " + backup + " failed: " + e.getMessage(), source);
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/**
	 * Asks the user for the backup file with a file dialog that opens in the archive folder.
	 * Runs on the UI thread.
	 *
	 * @param function the operation the file is picked for
	 * @return the file's path, or null when the user cancelled
	 */
	protected String chooseBackupFile(String function) {
		Display display = Display.getCurrent();
		Shell parent = display.getActiveShell();
		boolean ownShell = parent == null;
		if (ownShell)
			parent = new Shell(display);
		try {
			FileDialog dialog = new FileDialog(parent, SWT.OPEN);
			dialog.setText("Select the backup to " + function);
			dialog.setFilterExtensions(new String[] { "*.sql", "*" });
			dialog.setFilterPath(new File(PropertiesUtil.getProperty("ARCHIVE_FOLDER", "archive")).getAbsolutePath());
			return dialog.open();
		} finally {
			if (ownShell)
				parent.dispose();
		}
	}

	/**
	 * Tells whether a backup's version line names an older version than the setting
	 * DATABASE_VERSION; a backup without a readable version line counts as older.
	 */
	private static boolean isOlderThanSettings(File backup) throws IOException {
		String first;
		try (BufferedReader reader = Files.newBufferedReader(backup.toPath(), StandardCharsets.ISO_8859_1)) {
			first = reader.readLine();
		}
		if (first == null || !first.startsWith(VERSION_LINE))
			return true;
		String[] theirs = first.substring(VERSION_LINE.length()).trim().split("\\.");
		String[] ours = PropertiesUtil.getProperty("DATABASE_VERSION", "").trim().split("\\.");
		try {
			for (int i = 0; i < Math.max(theirs.length, ours.length); i++) {
				int difference = versionPart(theirs, i) - versionPart(ours, i);
				if (difference != 0)
					return difference < 0;
			}
			return false;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	private static int versionPart(String[] parts, int index) {
		return index < parts.length && !parts[index].isEmpty() ? Integer.parseInt(parts[index]) : 0;
	}

	/**
	 * Runs a MariaDB client program against the configured database; the password reaches it
	 * through the environment, not the command line.
	 */
	private static void runClient(Properties configuration, List<String> program, ProcessBuilder.Redirect input,
			ProcessBuilder.Redirect output) throws IOException, InterruptedException, QMSException {
		ProcessBuilder builder = new ProcessBuilder(program.get(0), "--no-defaults", "--protocol=TCP",
				"--host=" + configuration.getProperty(IDatabase.HOST), "--port=" + configuration.getProperty(IDatabase.PORT),
				"--user=" + configuration.getProperty(IDatabase.USER));
		builder.command().addAll(program.subList(1, program.size()));
		builder.command().add(configuration.getProperty(IDatabase.NAME));
		builder.environment().put("MYSQL_PWD", configuration.getProperty(IDatabase.PASSWORD));
		builder.redirectInput(input).redirectOutput(output);
		Process process = builder.start();
		process.getOutputStream().close();
		String errors = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0)
			throw new QMSException(program.get(0) + " failed: " + errors.trim());
	}
}

/*
 * Runs archive and restore round trips against the test database and judges each restore by
 * whether the probe row exists afterwards. Each test builds its util through picking, so restore
 * reads a given file or, with null, gets no file at all. removeProbe also runs after every test,
 * so no probe row reaches the next one.
 */
package org.brinorel.qms.database.mysql.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.brinorel.qms.database.DatabasePlugin;
import org.brinorel.qms.database.IDatabase;
import org.brinorel.qms.security.utils.Perspective;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Archive and restore with the MariaDB client programs, against the test database; the file that
 * the user would pick is given instead. A probe user shows which state the database is in.
 */
class DatabaseBackupUtilTest {

	/**
	 * COUNT_PROBE counts this row, so its result of 1 or 0 shows whether the restored data held
	 * it.
	 */
	private static final String INSERT_PROBE = "INSERT INTO qms_user (id, password, expiration_date) "
			+ "VALUES ('restore_probe', 'p', CURDATE())";
	private static final String COUNT_PROBE = "SELECT COUNT(*) FROM qms_user WHERE id = 'restore_probe'";

	private final IDatabase database = DatabasePlugin.getDefault().getEmbeddedDatabase(Perspective.ID);

	@AfterEach
	void removeProbe() throws Exception {
		sql("DELETE FROM qms_user WHERE id = 'restore_probe'");
	}

	@Test
	void restoresAnArchiveWithTheFlushSettingRaisedMeanwhile() throws Exception {
		sql(INSERT_PROBE);
		// The archive is taken while the probe exists, and the probe is then deleted, so a count
		// of 1 at the end can only come from the restore.
		File archive = new DatabaseBackupUtil().archiveDatabase(Perspective.ID);
		removeProbe();

		DatabaseBackupUtil util = picking(archive);
		// The global flush setting is raised to 2 before the restore and set back to 1 after it,
		// and each value is read back from the server.
		util.speedUpRestore(database, 2);
		assertEquals("2", query("SELECT @@GLOBAL.innodb_flush_log_at_trx_commit"));
		assertEquals(0, util.restore(database.getConfiguration(), "restore"));
		util.speedUpRestore(database, 1);
		assertEquals("1", query("SELECT @@GLOBAL.innodb_flush_log_at_trx_commit"));
		assertEquals("1", query(COUNT_PROBE));
	}

	@Test
	void refusesABackupOfAnOlderVersion() throws Exception {
		File archive = new DatabaseBackupUtil().archiveDatabase(Perspective.ID);
		String dump = Files.readString(archive.toPath(), StandardCharsets.ISO_8859_1);
		// ISO-8859-1 maps each byte to one char and back, so only the version marker changes and
		// the rest of the dump is written back byte for byte.
		Files.writeString(archive.toPath(), dump.replaceFirst("DATABASE_VERSION=1.0.0", "DATABASE_VERSION=0.9.9"),
				StandardCharsets.ISO_8859_1);
		sql(INSERT_PROBE);
		// The probe was inserted after the archive was taken, so a count still at 1 shows that the
		// refused archive did not replace the data.
		assertEquals(-2, picking(archive).restore(database.getConfiguration(), "restore"));
		assertEquals("1", query(COUNT_PROBE));
	}

	@Test
	void aRejectedBackupFailsAndACancelIsReported() throws Exception {
		File bad = File.createTempFile("backup", ".sql");
		bad.deleteOnExit();
		Files.writeString(bad.toPath(), "-- DATABASE_VERSION=1.0.0\nTHIS IS NOT SQL;\n");
		assertEquals(-1, picking(bad).restore(database.getConfiguration(), "restore"));
		// With picking(null), chooseBackupFile returns null, as when the user cancels the choice,
		// and restore reports -4.
		assertEquals(-4, picking(null).restore(database.getConfiguration(), "restore"));
	}

	private static DatabaseBackupUtil picking(File backup) {
		return new DatabaseBackupUtil() {
			@Override
			protected String chooseBackupFile(String function) {
				return backup == null ? null : backup.getPath();
			}
		};
	}

	private void sql(String sql) throws Exception {
		try (Connection c = database.getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
			s.executeUpdate();
		}
	}

	private String query(String sql) throws Exception {
		try (Connection c = database.getConnection(); PreparedStatement s = c.prepareStatement(sql);
				ResultSet rs = s.executeQuery()) {
			rs.next();
			return rs.getString(1);
		}
	}
}

/*
 * Maps user accounts to three tables of one application's embedded database. find reads a qms_user
 * row, then that user's question rows and role rows, into a User; save writes all three in one
 * transaction. Each call opens its own connection for the perspective id given at construction and
 * closes it before returning. Questions and roles have no keys of their own: save deletes every
 * row of the user and inserts the current lists, so a later find returns exactly what was saved.
 */
package org.brinorel.qms.security.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.brinorel.qms.database.DatabasePlugin;

/**
 * Reads and writes users, with their security questions and roles, in an application's database
 * (tables qms_user, qms_security_question and qms_security_role).
 */
public class UserDAO {

	/**
	 * Chooses which application's embedded database connect opens; fixed for the DAO's life.
	 */
	private final String perspectiveId;

	/**
	 * @param perspectiveId the application whose database is used
	 */
	public UserDAO(String perspectiveId) {
		this.perspectiveId = perspectiveId;
	}

	/**
	 * @param id the user id
	 * @return the user with its questions and roles, or null when there is none
	 * @throws SQLException when the database fails
	 */
	public IUser find(String id) throws SQLException {
		try (Connection connection = connect()) {
			User user;
			try (PreparedStatement select = connection.prepareStatement("SELECT id, password, first_name, last_name, "
					+ "email, expiration_date, lock_counter, security_question_lock_counter, super_user, "
					+ "termination_reason FROM qms_user WHERE id = ?")) {
				select.setString(1, id);
				try (ResultSet rs = select.executeQuery()) {
					// No row means an unknown id; returning here skips the question and role
					// queries, and try-with-resources still closes the result set, statement and
					// connection.
					if (!rs.next())
						return null;
					user = new User();
					user.setId(rs.getString(1));
					user.setPassword(rs.getString(2));
					user.setFirstName(rs.getString(3));
					user.setLastName(rs.getString(4));
					user.setEmail(rs.getString(5));
					// Converts the SQL date to a java.util.Date; every row read here is expected
					// to hold an expiration date.
					user.setExpirationDate(new java.util.Date(rs.getDate(6).getTime()));
					user.setLockCounter(rs.getInt(7));
					user.setSecurityQuestionLockCounter(rs.getInt(8));
					user.setSuperUser(rs.getBoolean(9));
					user.setTerminationReason(rs.getString(10));
				}
			}
			// A second query on the same connection; each question is made through
			// createSecurityQuestion and appended in the order the database returns it.
			try (PreparedStatement select = connection.prepareStatement(
					"SELECT hint_question, hint_answer FROM qms_security_question WHERE user_id = ?")) {
				select.setString(1, id);
				try (ResultSet rs = select.executeQuery()) {
					while (rs.next()) {
						ISecurityQuestion question = user.createSecurityQuestion();
						question.setHintQuestion(rs.getString(1));
						question.setHintAnswer(rs.getString(2));
						user.getSecurityQuestions().add(question);
					}
				}
			}
			try (PreparedStatement select = connection.prepareStatement(
					"SELECT description FROM qms_security_role WHERE user_id = ?")) {
				select.setString(1, id);
				try (ResultSet rs = select.executeQuery()) {
					while (rs.next())
						user.getSecurityRoles().add(new SecurityRole(rs.getString(1)));
				}
			}
			return user;
		}
	}

	/**
	 * Inserts or updates the user, and replaces its questions and roles, in one transaction.
	 *
	 * @param user the user; its expiration date must be set
	 * @throws SQLException when the database fails
	 */
	public void save(IUser user) throws SQLException {
		try (Connection connection = connect()) {
			// With auto-commit off, the upsert, both deletes and all inserts form one unit: commit
			// makes all of them visible, rollback none.
			connection.setAutoCommit(false);
			try {
				// ON DUPLICATE KEY UPDATE inserts an unknown id or overwrites every column of the
				// existing row, so one call serves both new and known users.
				try (PreparedStatement upsert = connection.prepareStatement("INSERT INTO qms_user (id, password, "
						+ "first_name, last_name, email, expiration_date, lock_counter, security_question_lock_counter, "
						+ "super_user, termination_reason) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE "
						+ "password = VALUES(password), first_name = VALUES(first_name), last_name = VALUES(last_name), "
						+ "email = VALUES(email), expiration_date = VALUES(expiration_date), "
						+ "lock_counter = VALUES(lock_counter), "
						+ "security_question_lock_counter = VALUES(security_question_lock_counter), "
						+ "super_user = VALUES(super_user), termination_reason = VALUES(termination_reason)")) {
					upsert.setString(1, user.getId());
					upsert.setString(2, user.getPassword());
					upsert.setString(3, user.getFirstName());
					upsert.setString(4, user.getLastName());
					upsert.setString(5, user.getEmail());
					// The expiration date must be set, as the javadoc requires; it is written as a
					// SQL date.
					upsert.setDate(6, new java.sql.Date(user.getExpirationDate().getTime()));
					upsert.setInt(7, user.getLockCounter());
					upsert.setInt(8, user.getSecurityQuestionLockCounter());
					upsert.setBoolean(9, user.isSuperUser());
					upsert.setString(10, user.getTerminationReason());
					upsert.executeUpdate();
				}
				// Deleting first makes the insert below a replacement: a question removed from the
				// user's list disappears, and an empty list leaves no rows.
				delete(connection, "DELETE FROM qms_security_question WHERE user_id = ?", user.getId());
				try (PreparedStatement insert = connection.prepareStatement(
						"INSERT INTO qms_security_question (user_id, hint_question, hint_answer) VALUES (?, ?, ?)")) {
					for (ISecurityQuestion question : user.getSecurityQuestions()) {
						insert.setString(1, user.getId());
						insert.setString(2, question.getHintQuestion());
						insert.setString(3, question.getHintAnswer());
						insert.executeUpdate();
					}
				}
				delete(connection, "DELETE FROM qms_security_role WHERE user_id = ?", user.getId());
				try (PreparedStatement insert = connection.prepareStatement(
						"INSERT INTO qms_security_role (user_id, description) VALUES (?, ?)")) {
					for (ISecurityRole role : user.getSecurityRoles()) {
						insert.setString(1, user.getId());
						insert.setString(2, role.getDescription());
						insert.executeUpdate();
					}
				}
				connection.commit();
			} catch (SQLException | RuntimeException e) {
				connection.rollback();
				throw e;
			}
		}
	}

	/**
	 * Runs one DELETE whose single parameter is the user id, on the caller's connection so that it
	 * joins the open transaction.
	 */
	private static void delete(Connection connection, String sql, String id) throws SQLException {
		try (PreparedStatement delete = connection.prepareStatement(sql)) {
			delete.setString(1, id);
			delete.executeUpdate();
		}
	}

	private Connection connect() throws SQLException {
		return DatabasePlugin.getDefault().getEmbeddedDatabase(perspectiveId).getConnection();
	}
}

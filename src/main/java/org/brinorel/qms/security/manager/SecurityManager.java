package org.brinorel.qms.security.manager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IActivityManager;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.eclipse.ui.activities.NotDefinedException;
import org.brinorel.qms.edit.engine.data.ValidationError;
import org.brinorel.qms.expression.engine.exception.ExpressionEngineException;
import org.brinorel.qms.form.validation.FormData;
import org.brinorel.qms.security.SecurityException;
import org.brinorel.qms.security.actions.TerminationChecker;
import org.brinorel.qms.security.dao.ISecurityQuestion;
import org.brinorel.qms.security.dao.ISecurityRole;
import org.brinorel.qms.security.dao.IUser;
import org.brinorel.qms.security.dao.UserDAO;
import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;
import org.brinorel.qms.util.LogUtils;

/**
 * The security services of the applications: encryption, users, passwords, log-off, activities
 * and the validation of the login, password and security question forms.
 */
public class SecurityManager {

	/** Wrong passwords, or failed security question attempts, that lock an account. */
	public static final int MAX_ATTEMPTS = 3;

	/** The shortest new password accepted. */
	public static final int MIN_PASSWORD_LENGTH = 8;

	/** How many days a new password is valid. */
	public static final int PASSWORD_LIFETIME_DAYS = 90;

	/** How many security questions a user must answer. */
	public static final int MIN_HINT_ANSWERS = 6;

	private static final String CODE_USER_ID_EMPTY = "03960031";
	private static final String CODE_USER_ID_UNKNOWN = "03960032";
	private static final String CODE_TERMINATED = "03960033";
	private static final String CODE_WRONG_PASSWORD = "03960036";
	private static final String CODE_ACCOUNT_LOCKED = "03960037";
	private static final String CODE_WRONG_OLD_PASSWORD = "03960038";
	private static final String CODE_WRONG_ANSWERS = "03960039";
	private static final String CODE_QUESTIONS_LOCKED = "03960040";
	private static final String CODE_PASSWORD_SHORT = "03960041";
	private static final String CODE_PASSWORD_UNCHANGED = "03960042";
	private static final String CODE_PASSWORD_PERSONAL = "03960043";
	private static final String CODE_CONFIRMATION = "03960044";
	private static final String CODE_TOO_FEW_ANSWERS = "03960045";

	private static final String LOGIN_USER_ID = "LOGIN_USER_ID";
	private static final String LOGIN_PASSWORD = "LOGIN_PASSWORD";
	private static final String UNLOCKING_ACCOUNT = "UNLOCKING_ACCOUNT";
	private static final String ORIG_PASSWORD = "ORIG_PASSWORD";
	private static final String LOGIN_OLD_PASSWORD = "LOGIN_OLD_PASSWORD";
	private static final String LOGIN_NEW_PASSWORD = "LOGIN_NEW_PASSWORD";
	private static final String LOGIN_CONFIRM_NEW_PASSWORD = "LOGIN_CONFIRM_NEW_PASSWORD";
	private static final String NEW_LOGIN_HINT_ANSWERS = "NEW_LOGIN_HINT_ANSWERS";
	private static final String LOGIN_HINT_ANSWERS = "LOGIN_HINT_ANSWERS";
	private static final String SAVED_HINT_ANSWERS = "SAVED_HINT_ANSWERS";
	private static final String SECURITY_QUESTION_LOCK_COUNTER = "SECURITY_QUESTION_LOCK_COUNTER";
	private static final String[] PERSONAL_FIELDS = { LOGIN_USER_ID, "LOGIN_FIRST_NAME", "LOGIN_LAST_NAME", "LOGIN_EMAIL_ID" };

	/** The fixed AES key: encryption must give the same text every time (support computes it). */
	private static final SecretKeySpec KEY = new SecretKeySpec("brinorel.qms.key".getBytes(StandardCharsets.US_ASCII), "AES");

	private static final SecurityManager INSTANCE = new SecurityManager();

	private SecurityManager() {
	}

	/**
	 * @return the single instance
	 */
	public static SecurityManager newInstance() {
		return INSTANCE;
	}

	/**
	 * Encrypts a text the same way every time, into Base64 text that a person can type.
	 *
	 * @param text the plain text
	 * @return the encrypted text
	 */
	public String encrypt(String text) {
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @param text a text that encrypt gave
	 * @return the plain text
	 * @throws IllegalArgumentException when the text is not one that encrypt gave
	 */
	public String decrypt(String text) {
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}

	private static byte[] crypt(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, KEY);
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("The text cannot be " + (mode == Cipher.ENCRYPT_MODE ? "encrypted" : "decrypted"), e);
		}
	}

	/**
	 * @param perspectiveId the application whose database is read
	 * @param id the user id
	 * @return the user, or null when there is none
	 * @throws SecurityException when the database fails
	 */
	public IUser getUser(String perspectiveId, String id) throws SecurityException {
		if (StringUtils.isBlank(id))
			return null;
		try {
			return new UserDAO(perspectiveId).find(id);
		} catch (SQLException e) {
			throw new SecurityException("The user " + id + " cannot be read", e);
		}
	}

	/**
	 * Saves the user with its counters, security questions and roles.
	 *
	 * @param perspectiveId the application whose database is written
	 * @param user the user
	 * @throws SecurityException when the database fails
	 */
	public void save(String perspectiveId, IUser user) throws SecurityException {
		try {
			new UserDAO(perspectiveId).save(user);
		} catch (SQLException e) {
			throw new SecurityException("The user " + user.getId() + " cannot be saved", e);
		}
	}

	/**
	 * Sets and saves a new password, valid for PASSWORD_LIFETIME_DAYS from today; the session's
	 * USER becomes this user.
	 *
	 * @param perspectiveId the application
	 * @param user the user
	 * @param password the new password
	 * @param confirmPassword its confirmation
	 * @throws SecurityException when the two differ or the database fails
	 */
	public void changePassword(String perspectiveId, IUser user, String password, String confirmPassword)
			throws SecurityException {
		if (StringUtils.isEmpty(password) || !password.equals(confirmPassword))
			throw new SecurityException("The new password and its confirmation do not match.");
		user.setPassword(encrypt(password));
		Calendar expiration = Calendar.getInstance();
		expiration.add(Calendar.DAY_OF_MONTH, PASSWORD_LIFETIME_DAYS);
		user.setExpirationDate(expiration.getTime());
		save(perspectiveId, user);
		ISession session = SessionManager.newInstance().getSession(perspectiveId);
		IUser current = (IUser) session.getAttribute("USER");
		if (current != null && current.getId().equals(user.getId()))
			session.setAttribute("USER", user);
		LogUtils.log("The password of user " + user.getId() + " was changed", perspectiveId);
	}

	/**
	 * Ends the user's login of an application: its session no longer holds USER.
	 *
	 * @param perspectiveId the application
	 * @param user the user logged in, or null when none was
	 * @throws SecurityException declared for the callers, which report it
	 */
	public void logoff(String perspectiveId, IUser user) throws SecurityException {
		ISession session = SessionManager.newInstance().getActiveSessions().get(perspectiveId);
		if (session != null)
			session.removeAttribute("USER");
		if (user != null)
			LogUtils.log("User " + user.getId() + " logged off", perspectiveId);
	}

	/**
	 * Enables the workbench activities that the user's roles name (by activity id or name); a
	 * super user gets every defined activity.
	 *
	 * @param user the user
	 * @param perspectiveId the application
	 */
	public void enableActivitySupport(IUser user, String perspectiveId) {
		IWorkbenchActivitySupport support = PlatformUI.getWorkbench().getActivitySupport();
		IActivityManager activities = support.getActivityManager();
		Set<String> roles = new HashSet<String>();
		for (ISecurityRole role : user.getSecurityRoles())
			roles.add(role.getDescription());
		Set<String> enabled = new HashSet<String>(activities.getEnabledActivityIds());
		for (String id : activities.getDefinedActivityIds()) {
			try {
				if (user.isSuperUser() || roles.contains(id) || roles.contains(activities.getActivity(id).getName()))
					enabled.add(id);
			} catch (NotDefinedException e) {
				// the activity was undefined meanwhile; it cannot be enabled
			}
		}
		support.setEnabledActivityIds(enabled);
		LogUtils.log("Activities enabled for user " + user.getId() + ": " + enabled, perspectiveId);
	}

	/**
	 * Validates the values of a login, forgot-password, change-password, confirm-password or
	 * security questions form. Each rule applies when its values are sent. An account lock comes
	 * alone: code 03960037 (wrong passwords) under LOGIN_PASSWORD, 03960040 (failed security
	 * question attempts) under LOGIN_HINT_ANSWERS.
	 *
	 * @param perspectiveId the application
	 * @param params the form's values by name
	 * @return the errors by the name of the field they concern; empty when the values are valid
	 * @throws ExpressionEngineException when a value has the wrong type
	 * @throws SecurityException when the database fails
	 */
	public Map<String, List<ValidationError>> validateUser(String perspectiveId, Map<String, FormData> params)
			throws ExpressionEngineException, SecurityException {
		Map<String, List<ValidationError>> errors = new LinkedHashMap<String, List<ValidationError>>();
		if (params.containsKey(LOGIN_USER_ID) && !validateAccount(perspectiveId, params, errors))
			return errors;
		if (params.containsKey(LOGIN_HINT_ANSWERS) && !validateHintAnswers(params, errors))
			return errors;
		if (params.containsKey(LOGIN_OLD_PASSWORD) && !StringUtils.equals(string(params, ORIG_PASSWORD), string(params, LOGIN_OLD_PASSWORD)))
			add(errors, LOGIN_OLD_PASSWORD, CODE_WRONG_OLD_PASSWORD, "The password you entered is not correct.");
		if (params.containsKey(LOGIN_NEW_PASSWORD))
			validateNewPassword(params, errors);
		if (params.containsKey(NEW_LOGIN_HINT_ANSWERS)) {
			int answers = 0;
			for (Object answer : list(params, NEW_LOGIN_HINT_ANSWERS))
				if (answer != null && StringUtils.isNotBlank(answer.toString()))
					answers++;
			if (answers < MIN_HINT_ANSWERS)
				add(errors, NEW_LOGIN_HINT_ANSWERS, CODE_TOO_FEW_ANSWERS, "Please answer at least " + MIN_HINT_ANSWERS + " security questions.");
		}
		return errors;
	}

	/**
	 * The rules of the user id: the user exists; at login, it is not terminated; when it
	 * identifies itself (login or forgot password, which send no ORIG_PASSWORD) and is not being
	 * unlocked, its account is not locked; at login the password is right: a wrong one counts on
	 * the lock counter, a right one logs the user in.
	 *
	 * @return false when an error ends the validation
	 */
	private boolean validateAccount(String perspectiveId, Map<String, FormData> params, Map<String, List<ValidationError>> errors)
			throws SecurityException {
		String id = StringUtils.trimToEmpty(string(params, LOGIN_USER_ID));
		IUser user = getUser(perspectiveId, id);
		if (user == null) {
			if (id.isEmpty())
				add(errors, LOGIN_USER_ID, CODE_USER_ID_EMPTY, "Please enter a User ID.");
			else
				add(errors, LOGIN_USER_ID, CODE_USER_ID_UNKNOWN, "The User ID is not valid.");
			return false;
		}
		boolean login = params.containsKey(LOGIN_PASSWORD);
		boolean unlocking = params.containsKey(UNLOCKING_ACCOUNT);
		if (login) {
			try {
				new TerminationChecker().checkTermination(user);
			} catch (SecurityException e) {
				add(errors, LOGIN_USER_ID, CODE_TERMINATED, e.getMessage());
				return false;
			}
		}
		if (!unlocking && !params.containsKey(ORIG_PASSWORD)) {
			if (user.getLockCounter() >= MAX_ATTEMPTS) {
				addAccountLocked(errors);
				return false;
			}
			if (user.getSecurityQuestionLockCounter() >= MAX_ATTEMPTS) {
				addQuestionsLocked(errors);
				return false;
			}
		}
		if (!login)
			return true;
		if (!encrypt(StringUtils.defaultString(string(params, LOGIN_PASSWORD))).equals(user.getPassword())) {
			user.setLockCounter(user.getLockCounter() + 1);
			save(perspectiveId, user);
			if (user.getLockCounter() >= MAX_ATTEMPTS)
				addAccountLocked(errors);
			else
				add(errors, LOGIN_PASSWORD, CODE_WRONG_PASSWORD, "The password is not correct. "
						+ (MAX_ATTEMPTS - user.getLockCounter()) + " attempt(s) left before the account is locked.");
			return false;
		}
		// A locked account being recovered keeps its counters until PasswordRotator has rotated
		// its password.
		if (!unlocking && (user.getLockCounter() != 0 || user.getSecurityQuestionLockCounter() != 0)) {
			user.setLockCounter(0);
			user.setSecurityQuestionLockCounter(0);
			save(perspectiveId, user);
		}
		ISession session = SessionManager.newInstance().getSession(perspectiveId);
		if (Boolean.TRUE.equals(session.getAttribute("LOGIN_AUTH_REQUEST"))) {
			session.setAttribute("USER", user);
			LogUtils.log("User " + user.getId() + " logged in", perspectiveId);
		}
		return true;
	}

	/**
	 * The forgot-password answers (one map of question text to answer) must match the decrypted
	 * saved answers of their questions, case and surrounding blanks aside. The form counts failed
	 * attempts itself; SECURITY_QUESTION_LOCK_COUNTER is the count if this attempt fails.
	 *
	 * @return false when the failure locks the security questions
	 */
	private boolean validateHintAnswers(Map<String, FormData> params, Map<String, List<ValidationError>> errors)
			throws ExpressionEngineException {
		List<?> entered = list(params, LOGIN_HINT_ANSWERS);
		List<?> saved = list(params, SAVED_HINT_ANSWERS);
		Map<?, ?> answers = entered.isEmpty() ? Collections.emptyMap() : cast(entered.get(0), Map.class, LOGIN_HINT_ANSWERS);
		boolean match = !answers.isEmpty();
		for (Map.Entry<?, ?> answer : answers.entrySet()) {
			String savedAnswer = null;
			for (Object item : saved) {
				ISecurityQuestion question = cast(item, ISecurityQuestion.class, SAVED_HINT_ANSWERS);
				if (question.getHintQuestion().equals(answer.getKey()))
					savedAnswer = decrypt(question.getHintAnswer());
			}
			String typed = answer.getValue() == null ? "" : answer.getValue().toString().trim();
			if (savedAnswer == null || typed.isEmpty() || !savedAnswer.trim().equalsIgnoreCase(typed))
				match = false;
		}
		if (match)
			return true;
		Object attempts = value(params, SECURITY_QUESTION_LOCK_COUNTER);
		int attempt = attempts == null ? 1 : cast(attempts, Number.class, SECURITY_QUESTION_LOCK_COUNTER).intValue();
		if (attempt >= MAX_ATTEMPTS) {
			addQuestionsLocked(errors);
			return false;
		}
		add(errors, LOGIN_HINT_ANSWERS, CODE_WRONG_ANSWERS, "One or more answers are not correct. "
				+ (MAX_ATTEMPTS - attempt) + " attempt(s) left before the security questions are locked.");
		return true;
	}

	/**
	 * A new password has at least MIN_PASSWORD_LENGTH characters, differs from the old one,
	 * contains none of the user's id, first name, last name and email (case aside), and equals
	 * its confirmation.
	 */
	private static void validateNewPassword(Map<String, FormData> params, Map<String, List<ValidationError>> errors) {
		String password = StringUtils.defaultString(string(params, LOGIN_NEW_PASSWORD));
		if (password.length() < MIN_PASSWORD_LENGTH)
			add(errors, LOGIN_NEW_PASSWORD, CODE_PASSWORD_SHORT, "The new password must have at least " + MIN_PASSWORD_LENGTH + " characters.");
		if (password.equals(string(params, ORIG_PASSWORD)))
			add(errors, LOGIN_NEW_PASSWORD, CODE_PASSWORD_UNCHANGED, "The new password must differ from the old password.");
		String lowerCase = password.toLowerCase(Locale.ROOT);
		for (String field : PERSONAL_FIELDS) {
			String part = StringUtils.trimToNull(string(params, field));
			if (part != null && lowerCase.contains(part.toLowerCase(Locale.ROOT))) {
				add(errors, LOGIN_NEW_PASSWORD, CODE_PASSWORD_PERSONAL,
						"The new password must not contain your User ID, first name, last name or email.");
				break;
			}
		}
		if (params.containsKey(LOGIN_CONFIRM_NEW_PASSWORD) && !password.equals(string(params, LOGIN_CONFIRM_NEW_PASSWORD)))
			add(errors, LOGIN_CONFIRM_NEW_PASSWORD, CODE_CONFIRMATION, "The new password and its confirmation do not match.");
	}

	private static void addAccountLocked(Map<String, List<ValidationError>> errors) {
		add(errors, LOGIN_PASSWORD, CODE_ACCOUNT_LOCKED, "The account is locked after " + MAX_ATTEMPTS
				+ " wrong passwords. Use Forgot Password to unlock it.");
	}

	private static void addQuestionsLocked(Map<String, List<ValidationError>> errors) {
		add(errors, LOGIN_HINT_ANSWERS, CODE_QUESTIONS_LOCKED, "The account is locked after " + MAX_ATTEMPTS
				+ " failed security question attempts.");
	}

	private static void add(Map<String, List<ValidationError>> errors, String field, String code, String message) {
		List<ValidationError> list = errors.get(field);
		if (list == null) {
			list = new ArrayList<ValidationError>();
			errors.put(field, list);
		}
		list.add(new ValidationError(code, message));
	}

	private static Object value(Map<String, FormData> params, String key) {
		FormData data = params.get(key);
		return data == null || data.getData() == null ? null : data.getData().getValue();
	}

	private static String string(Map<String, FormData> params, String key) {
		Object value = value(params, key);
		return value == null ? null : value.toString();
	}

	private static List<?> list(Map<String, FormData> params, String key) throws ExpressionEngineException {
		Object value = value(params, key);
		return value == null ? Collections.emptyList() : cast(value, List.class, key);
	}

	private static <T> T cast(Object value, Class<T> type, String key) throws ExpressionEngineException {
		if (!type.isInstance(value))
			throw new ExpressionEngineException(key + " holds " + (value == null ? "null" : "a " + value.getClass().getName()) + ", not a "
					+ type.getSimpleName(), ExpressionEngineException.Severity.ERROR);
		return type.cast(value);
	}
}

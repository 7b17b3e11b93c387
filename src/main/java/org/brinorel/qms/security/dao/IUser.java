package org.brinorel.qms.security.dao;

import java.util.Date;
import java.util.List;

/**
 * A user account: its encrypted password, names, lock counters, security questions and roles.
 */
public interface IUser {

	/**
	 * @return the user id
	 */
	String getId();

	/**
	 * @return the encrypted password
	 */
	String getPassword();

	/**
	 * @param password the encrypted password
	 */
	void setPassword(String password);

	/**
	 * @return the first name, or null
	 */
	String getFirstName();

	/**
	 * @return the last name, or null
	 */
	String getLastName();

	/**
	 * @return the email address, or null
	 */
	String getEmail();

	/**
	 * @return the day on which the password expires
	 */
	Date getExpirationDate();

	/**
	 * @param expirationDate the day on which the password expires
	 */
	void setExpirationDate(Date expirationDate);

	/**
	 * @return the number of wrong passwords in a row
	 */
	int getLockCounter();

	/**
	 * @param lockCounter the number of wrong passwords in a row
	 */
	void setLockCounter(int lockCounter);

	/**
	 * @return the number of failed security question attempts in a row
	 */
	int getSecurityQuestionLockCounter();

	/**
	 * @param securityQuestionLockCounter the number of failed security question attempts in a row
	 */
	void setSecurityQuestionLockCounter(int securityQuestionLockCounter);

	/**
	 * @return true for a super user
	 */
	boolean isSuperUser();

	/**
	 * @return why the user was terminated, or null when the user is not terminated
	 */
	String getTerminationReason();

	/**
	 * @return the user's security questions; callers add to and remove from this list
	 */
	List<ISecurityQuestion> getSecurityQuestions();

	/**
	 * @return the user's roles
	 */
	List<ISecurityRole> getSecurityRoles();

	/**
	 * Creates a security question that is not yet added to the user.
	 *
	 * @return the new question
	 */
	ISecurityQuestion createSecurityQuestion();
}

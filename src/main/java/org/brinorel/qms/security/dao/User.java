/*
 * Holds a user account in memory as plain fields with getters and setters; UserDAO.find fills one
 * from the database, and SecurityManager and PasswordRotator change its password, counters and
 * lists before it is saved again.
 */
package org.brinorel.qms.security.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A user account held in memory.
 */
public class User implements IUser {

	private String id;
	private String password;
	private String firstName;
	private String lastName;
	private String email;
	private Date expirationDate;
	/**
	 * Counts wrong passwords in a row; SecurityManager treats 3 (MAX_ATTEMPTS) or more as a locked
	 * account and resets it to 0 after a right login.
	 */
	private int lockCounter;
	private int securityQuestionLockCounter;
	private boolean superUser;
	/**
	 * Null or blank means not terminated; TerminationChecker refuses a login when this holds any
	 * non-blank text.
	 */
	private String terminationReason;
	/**
	 * Both lists are created once, start empty and are returned live, so UserDAO.find and other
	 * callers add to them directly.
	 */
	private final List<ISecurityQuestion> securityQuestions = new ArrayList<ISecurityQuestion>();
	private final List<ISecurityRole> securityRoles = new ArrayList<ISecurityRole>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public int getLockCounter() {
		return lockCounter;
	}

	public void setLockCounter(int lockCounter) {
		this.lockCounter = lockCounter;
	}

	public int getSecurityQuestionLockCounter() {
		return securityQuestionLockCounter;
	}

	public void setSecurityQuestionLockCounter(int securityQuestionLockCounter) {
		this.securityQuestionLockCounter = securityQuestionLockCounter;
	}

	public boolean isSuperUser() {
		return superUser;
	}

	public void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}

	public String getTerminationReason() {
		return terminationReason;
	}

	public void setTerminationReason(String terminationReason) {
		this.terminationReason = terminationReason;
	}

	public List<ISecurityQuestion> getSecurityQuestions() {
		return securityQuestions;
	}

	public List<ISecurityRole> getSecurityRoles() {
		return securityRoles;
	}

	/**
	 * The new question is detached: it belongs to this user, and is saved, only once the caller
	 * adds it to getSecurityQuestions.
	 */
	public ISecurityQuestion createSecurityQuestion() {
		return new SecurityQuestion();
	}
}

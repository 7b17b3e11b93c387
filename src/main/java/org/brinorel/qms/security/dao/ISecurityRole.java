package org.brinorel.qms.security.dao;

/**
 * A role granted to a user, such as "View Only".
 */
public interface ISecurityRole {

	/**
	 * @return the role's description, which names it
	 */
	String getDescription();
}

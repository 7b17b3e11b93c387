package org.brinorel.qms.security.dao;

/**
 * A role, named by its description.
 */
public class SecurityRole implements ISecurityRole {

	private final String description;

	/**
	 * @param description the role's description
	 */
	public SecurityRole(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}

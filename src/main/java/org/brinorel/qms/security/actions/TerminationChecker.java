package org.brinorel.qms.security.actions;

import org.apache.commons.lang.StringUtils;
import org.brinorel.qms.security.SecurityException;
import org.brinorel.qms.security.dao.IUser;

/**
 * Refuses users who have been terminated.
 */
public class TerminationChecker {

	/**
	 * @param user the user
	 * @throws SecurityException with the termination reason when the user is terminated
	 */
	public void checkTermination(IUser user) throws SecurityException {
		if (StringUtils.isNotBlank(user.getTerminationReason()))
			throw new SecurityException("The account " + user.getId() + " has been terminated: " + user.getTerminationReason());
	}
}

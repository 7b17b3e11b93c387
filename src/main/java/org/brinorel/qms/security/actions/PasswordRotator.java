package org.brinorel.qms.security.actions;

import java.util.Map;

import org.brinorel.qms.security.SecurityException;
import org.brinorel.qms.security.dao.IUser;
import org.brinorel.qms.security.manager.SecurityManager;
import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;
import org.brinorel.qms.util.LogUtils;

/**
 * Completes the recovery of a locked account through forgot-password: its password is rotated
 * (replaced by the one just chosen), and only then are its locks cleared.
 */
public class PasswordRotator {

	/**
	 * Clears the locks of the account that a session holds logged in, once its password differs
	 * from the one in use when it was locked, and brings the caller's copy up to date.
	 *
	 * @param id the account's user id
	 * @param user the caller's copy of the account, read before the recovery
	 * @throws SecurityException when no session holds the account, its password was not changed,
	 *             or the database fails
	 */
	public void rotatePassword(String id, IUser user) throws SecurityException {
		for (Map.Entry<String, ISession> entry : SessionManager.newInstance().getActiveSessions().entrySet()) {
			IUser current = (IUser) entry.getValue().getAttribute("USER");
			if (current == null || !current.getId().equals(id))
				continue;
			if (current.getPassword().equals(user.getPassword()))
				throw new SecurityException("The password of the locked account " + id + " has not been changed.");
			current.setLockCounter(0);
			current.setSecurityQuestionLockCounter(0);
			SecurityManager.newInstance().save(entry.getKey(), current);
			user.setPassword(current.getPassword());
			user.setExpirationDate(current.getExpirationDate());
			user.setLockCounter(0);
			user.setSecurityQuestionLockCounter(0);
			LogUtils.log("The password of the recovered account " + id + " was rotated and the account unlocked", entry.getKey());
			return;
		}
		throw new SecurityException("No session holds the account " + id + " logged in.");
	}
}

package org.brinorel.qms.database;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.brinorel.qms.security.utils.Perspective;
import org.junit.jupiter.api.Test;

/**
 * The support reset of an account that does not exist.
 */
class EmbeddedDatabaseTest {

	@Test
	void resettingAnUnknownAccountFails() {
		assertNotEquals(0, DatabasePlugin.getDefault().getEmbeddedDatabase(Perspective.ID).resetApplicationAccountForUser("nobody"));
	}
}

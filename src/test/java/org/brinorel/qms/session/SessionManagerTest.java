package org.brinorel.qms.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SessionManagerTest {

	/** A session made anew after a discard (a declined switch, a cancelled login) keeps its application's set-up. */
	@Test
	void sessionMadeAfterDiscardCarriesSetUp() {
		SessionManager manager = SessionManager.newInstance();
		manager.setSessionSetUp("b.setup.perspective", Map.<String, Object>of("CURRENT_APP_NAME", "QMS"));
		ISession discarded = manager.getSession("b.setup.perspective");
		discarded.invalidate();
		manager.removeSession("b.setup.perspective");
		assertEquals("QMS", manager.getSession("b.setup.perspective").getAttribute("CURRENT_APP_NAME"));
	}
}

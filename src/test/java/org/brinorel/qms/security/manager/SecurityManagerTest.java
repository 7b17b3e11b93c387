/*
 * Drives SecurityManager.validateUser with form parameters built by params and compares the error
 * codes it returns, as strings, against users saved through UserDAO. Each test starts from an
 * invalidated session marked as a login request. Several steps rely on what validateUser leaves
 * behind: the USER session attribute and the lock counters that stored reads back.
 */
package org.brinorel.qms.security.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.brinorel.qms.edit.engine.data.ValidationError;
import org.brinorel.qms.expression.engine.data.DataTypes.Type;
import org.brinorel.qms.expression.engine.data.SingleData;
import org.brinorel.qms.expression.engine.exception.ExpressionEngineException;
import org.brinorel.qms.form.validation.FormData;
import org.brinorel.qms.security.actions.PasswordRotator;
import org.brinorel.qms.security.dao.*;
import org.brinorel.qms.security.dao.ISecurityQuestion.HintQuestion;
import org.brinorel.qms.session.*;
import org.junit.jupiter.api.*;

/** The rules of validateUser against the test database, with users inserted through UserDAO. */
public class SecurityManagerTest {

	public static final String P = "org.brinorel.qms.perspective";
	public static final String PW = "Secret#2024";
	public static final String[] ANSWERS = { "rex", "oslo", "smith", "elm", "bob", "fiat" };
	public static final SecurityManager SM = SecurityManager.newInstance();
	final ISession session = SessionManager.newInstance().getSession(P);

	/** Saves Ann Tester, expiring in days, with answers to the first questions. */
	public static User user(String id, String password, int days, String... answers) throws Exception {
		User u = new User();
		u.setId(id);
		// The password and the answers are saved encrypted with the same SM.encrypt that the
		// checks use, so the plain values given here are what a login must send.
		u.setPassword(SM.encrypt(password));
		u.setFirstName("Ann");
		u.setLastName("Tester");
		u.setEmail(id + "@mail.org");
		// Multiplying by the long 86400000L makes the arithmetic long: 30 days gives 2,592,000,000
		// ms, which would overflow int.
		u.setExpirationDate(new Date(System.currentTimeMillis() + days * 86400000L));
		for (int i = 0; i < answers.length; i++) {
			ISecurityQuestion q = u.createSecurityQuestion();
			// Answer i goes with the i-th HintQuestion constant, so there can be no more answers
			// than constants.
			q.setHintQuestion(HintQuestion.values()[i].toString());
			q.setHintAnswer(SM.encrypt(answers[i]));
			u.getSecurityQuestions().add(q);
		}
		new UserDAO(P).save(u);
		return u;
	}

	public static IUser stored(String id) throws Exception {
		return new UserDAO(P).find(id);
	}

	public static Map<String, FormData> params(Object... kv) {
		Map<String, FormData> params = new HashMap<>();
		// Arguments come as name/value pairs. Each value's type is chosen from its runtime class:
		// List, Number, or else String; the Integer 2, for example, becomes Number.
		for (int i = 0; i < kv.length; i += 2)
			params.put((String) kv[i], new FormData(new SingleData(kv[i + 1], kv[i + 1] instanceof List ? Type.List
					: kv[i + 1] instanceof Number ? Type.Number : Type.String)));
		return params;
	}

	static List<String> codes(Object... kv) throws Exception {
		List<String> codes = new ArrayList<>();
		// The errors of all fields are flattened into one list of codes, in the order of the map
		// that validateUser returns.
		for (List<ValidationError> errors : SM.validateUser(P, params(kv)).values())
			errors.forEach(e -> codes.add(e.getCode()));
		return codes;
	}

	static List<String> login(String id, String password, Object... more) throws Exception {
		List<Object> kv = new ArrayList<>(List.of("LOGIN_USER_ID", id, "LOGIN_PASSWORD", password));
		kv.addAll(List.of(more));
		return codes(kv.toArray());
	}

	@BeforeEach
	void loginRequest() {
		session.invalidate();
		session.setAttribute("LOGIN_AUTH_REQUEST", Boolean.TRUE);
	}

	@Test
	void threeWrongPasswordsLockUntilRecoveredAndRotated() throws Exception {
		User u = user("b_lock", PW, 30);
		assertEquals(List.of("03960036"), login("b_lock", "x"));
		assertEquals(List.of(), login("b_lock", PW));
		assertEquals(0, stored("b_lock").getLockCounter());
		// The first two wrong passwords return 03960036 and the third returns 03960037. The calls
		// run in list order, so the codes follow the attempts.
		assertEquals(List.of("03960036", "03960036", "03960037"), List.of(login("b_lock", "x").get(0),
				login("b_lock", "x").get(0), login("b_lock", "x").get(0)));
		// The earlier good login left USER in the session. Once it is removed, the locked account
		// refuses even the right password.
		session.removeAttribute("USER");
		assertEquals(List.of("03960037"), login("b_lock", PW));
		assertEquals(List.of("03960037"), codes("LOGIN_USER_ID", "b_lock"));

		// With UNLOCKING_ACCOUNT the right password passes despite the lock, but the stored
		// counter stays at 3 until the password is changed and rotated.
		assertEquals(List.of(), login("b_lock", PW, "UNLOCKING_ACCOUNT", "UNLOCKING_ACCOUNT"));
		assertEquals(3, stored("b_lock").getLockCounter());
		SM.changePassword(P, (IUser) session.getAttribute("USER"), "Fresh#Start9", "Fresh#Start9");
		new PasswordRotator().rotatePassword("b_lock", u);
		assertEquals(0, stored("b_lock").getLockCounter());
		assertEquals(SM.encrypt("Fresh#Start9"), u.getPassword());
		assertEquals(List.of(), login("b_lock", "Fresh#Start9"));
	}

	@Test
	void wrongAnswersLockTheQuestionsAtTheThirdFailure() throws Exception {
		User u = user("b_hint", PW, 30, ANSWERS);
		List<ISecurityQuestion> saved = u.getSecurityQuestions();
		Map<String, String> right = new HashMap<>();
		// The passing set, with " REX " and "Bob", shows that answers are compared after trimming
		// and regardless of case.
		right.put(saved.get(0).getHintQuestion(), " REX ");
		right.put(saved.get(4).getHintQuestion(), "Bob");
		Map<String, String> wrong = new HashMap<>(right);
		wrong.put(saved.get(1).getHintQuestion(), "paris");
		String a = "LOGIN_HINT_ANSWERS", s = "SAVED_HINT_ANSWERS", n = "SECURITY_QUESTION_LOCK_COUNTER";
		// The same wrong answer gives 03960039 with the counter at 2 and 03960040 at 3, while
		// right answers pass even at 4.
		assertEquals(List.of("03960039"), codes(a, List.of(wrong), s, saved, n, 2));
		assertEquals(List.of("03960040"), codes(a, List.of(wrong), s, saved, n, 3));
		assertEquals(List.of(), codes(a, List.of(right), s, saved, n, 4));
		assertThrows(ExpressionEngineException.class, () -> codes(a, "rex"));
		// Once the stored question lock counter is 3, a login with the correct password returns
		// 03960040.
		u.setSecurityQuestionLockCounter(3);
		SM.save(P, u);
		assertEquals(List.of("03960040"), login("b_hint", PW));
	}

	@Test
	void newPasswordRules() throws Exception {
		user("b_rules", PW, 30);
		// Each case pairs a new password with the last two digits of its expected code. The
		// six-character one gives 41 and the current password gives 42. A password containing the
		// ID, a name or the e-mail address gives 43, in any letter case.
		String[][] cases = { { "Sh0rt#", "41" }, { PW, "42" }, { "my-B_RULES-pw", "43" }, { "hello-ann-9", "43" },
				{ "TESTER#2025", "43" }, { "b_rules@mail.org", "43" } };
		for (String[] c : cases)
			assertEquals(List.of("039600" + c[1]), codes("LOGIN_USER_ID", "b_rules", "LOGIN_FIRST_NAME", "Ann", "LOGIN_LAST_NAME",
					"Tester", "LOGIN_EMAIL_ID", "b_rules@mail.org", "ORIG_PASSWORD", PW, "LOGIN_NEW_PASSWORD", c[0]), c[0]);
		assertEquals(List.of("03960038", "03960044"), codes("ORIG_PASSWORD", PW,
				"LOGIN_OLD_PASSWORD", "Secret#2023", "LOGIN_NEW_PASSWORD", "Winter#2025", "LOGIN_CONFIRM_NEW_PASSWORD", "Winter#2026"));
		assertEquals(List.of(), codes("ORIG_PASSWORD", PW,
				"LOGIN_OLD_PASSWORD", PW, "LOGIN_NEW_PASSWORD", "Winter#2025", "LOGIN_CONFIRM_NEW_PASSWORD", "Winter#2025"));
	}

	@Test
	void userIdsSetupAnswersAndTermination() throws Exception {
		assertEquals(List.of("03960031"), login(" ", "x"));
		assertEquals(List.of("03960032"), login("b_nobody", "x"));
		// A blank sixth answer yields 03960045, while an empty seventh after six filled answers is
		// accepted.
		assertEquals(List.of("03960045"), codes("NEW_LOGIN_HINT_ANSWERS", List.of("a", "b", "c", "d", "e", " ", "")));
		assertEquals(List.of(), codes("NEW_LOGIN_HINT_ANSWERS", List.of("a", "b", "c", "d", "e", "f", "")));
		User u = user("b_gone", PW, 30);
		u.setTerminationReason("left the company");
		SM.save(P, u);
		assertTrue(SM.validateUser(P, params("LOGIN_USER_ID", "b_gone", "LOGIN_PASSWORD", PW))
				.get("LOGIN_USER_ID").get(0).getMessage().endsWith("left the company"));
		assertNull(session.getAttribute("USER"));
	}
}

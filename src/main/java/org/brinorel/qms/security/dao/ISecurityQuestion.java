package org.brinorel.qms.security.dao;

/**
 * A user's answer to one hint question; the answer is kept encrypted.
 */
public interface ISecurityQuestion {

	/**
	 * The questions a user can answer; toString gives the question's text.
	 */
	enum HintQuestion {
		FIRST_PET("What was the name of your first pet?"),
		BIRTH_CITY("In what city were you born?"),
		MOTHER_MAIDEN_NAME("What is your mother's maiden name?"),
		FIRST_SCHOOL("What was the name of your first school?"),
		CHILDHOOD_FRIEND("What is the first name of your childhood best friend?"),
		FIRST_CAR("What was the make of your first car?"),
		FAVORITE_TEACHER("What was the last name of your favorite teacher?"),
		FATHER_MIDDLE_NAME("What is your father's middle name?"),
		FIRST_JOB("Where did you have your first job?"),
		CHILDHOOD_STREET("On what street did you live as a child?");

		private final String text;

		HintQuestion(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * @return the question's text
	 */
	String getHintQuestion();

	/**
	 * @param hintQuestion the question's text
	 */
	void setHintQuestion(String hintQuestion);

	/**
	 * @return the encrypted answer
	 */
	String getHintAnswer();

	/**
	 * @param hintAnswer the encrypted answer
	 */
	void setHintAnswer(String hintAnswer);
}

/*
 * Holds one security question's text and its answer as plain mutable fields; the answer is stored
 * exactly as given, with no encryption or checks here.
 */
package org.brinorel.qms.security.dao;

/**
 * A question's text with its encrypted answer.
 */
public class SecurityQuestion implements ISecurityQuestion {

	private String hintQuestion;

	private String hintAnswer;

	public String getHintQuestion() {
		return hintQuestion;
	}

	public void setHintQuestion(String hintQuestion) {
		this.hintQuestion = hintQuestion;
	}

	public String getHintAnswer() {
		return hintAnswer;
	}

	public void setHintAnswer(String hintAnswer) {
		this.hintAnswer = hintAnswer;
	}
}

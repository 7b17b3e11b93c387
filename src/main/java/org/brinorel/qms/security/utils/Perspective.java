package org.brinorel.qms.security.utils;

/**
 * The perspective of the platform's application.
 */
public class Perspective {

	/**
	 * The perspective id of the running product's application: the
	 * platform's default application until a product sets its own (the login
	 * form sets the cart application's for jRaven).
	 */
	public static String ID = "org.brinorel.qms.perspective";
}

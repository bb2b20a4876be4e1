package com.selrobex.drasator;

/**
 * The server's environment.
 */
public final class Environment {
	private static final String HOME_PROPERTY = "drasator.home";

	private static final String HOME_VARIABLE = "DRASATOR_HOME";

	private Environment() {
	}

	/**
	 * The server home: the system property {@code drasator.home}, else the environment variable
	 * {@code DRASATOR_HOME}, else the working directory.
	 */
	public static String getHome() {
		String aHome = System.getProperty(HOME_PROPERTY);
		if (aHome == null) {
			aHome = System.getenv(HOME_VARIABLE);
		}
		return aHome != null ? aHome : System.getProperty("user.dir");
	}
}

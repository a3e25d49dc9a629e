package com.elranix.dbp.communication.utils;

public class CSRUtils {
	/**
	 * Converts a comma separated subject into the slash separated form with a leading slash.
	 */
	public static String sanatizeSubject(String subject){
		subject = subject.replace(",", "/").replace("/ ", "/").replace(" =", "=").replace("= ", "=");

		if (!subject.startsWith("/")) {
			subject = "/" + subject;
		}
		
		return subject;
	}
}

package com.peldara.iw;

import java.util.ResourceBundle;

/**
 * Strings of the server (webapp), from the ResourceBundle languageServer.
 */
public class LangManager {
	public static final String LANGUAGE_FILE = "languageServer";

	/**
	 * A missing bundle or key is logged as a warning and yields an empty string, never null.
	 */
	public static String STR(String key) {
		String value = "";
		try {
			ResourceBundle d = ResourceBundle.getBundle(LANGUAGE_FILE);
			value = d.getString(key);
		} catch (Exception e) {
			LazyLog.warning("LangManager-STR", e.toString());
		}
		return value;
	}
}

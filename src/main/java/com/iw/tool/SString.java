/*
 * Looks up UI text and numeric settings from resource bundles by key, and the constants hold the
 * key names. STR and INT read the languageTool_en_US bundle. When the bundle or key is missing, or
 * the value is not a number, they log a warning and return an empty string or 0. LANG reads the
 * languageTool bundle for the en_US locale and lets a missing key throw to the caller.
 */
package com.iw.tool;

import com.peldara.iw.LazyLog;

import java.util.Locale;
import java.util.ResourceBundle;

public class SString {
    public static final String PROPERTY_FILE = "languageTool_en_US";

    public static final String LANGUAGE_FILE = "languageTool";

    public static final String AP_NAME = "AP_NAME";

    public static final String EXPORT_FILE_NAME = "EXPORT_FILE_NAME";

    public static final String LOADING = "LOADING";

    public static final String WAITING_MSG = "WAITING_MSG";

    public static final String PROCESS_TITLE = "PROCESS_TITLE";

    public static final String DB_PORT = "DB_PORT";

    public static final String DB_HOST = "DB_HOST";

    public static final String WEB_PORT = "WEB_PORT";

    public static final String DB_ERROR_HEAD = "DB_ERROR_HEAD";

    public static final String DB_ERROR_TAIL = "DB_ERROR_TAIL";

    public static final String NO_CARD = "ERROR_NO_NETWORK_CARD";

    public static final String ONE_INSTANCE = "ONE_INSTANCE";

    public static final String CONFIRM_TRANSFER_DB = "CONFIRM_TRANSFER_DB";

    public static final String TRANSFER_DATABASE = "TRANSFER_DATABASE";

    public static final String TRANSFER_DATABASE_FAIL = "TRANSFER_DATABASE_FAIL";

    public static final String TRANSFER_DATABASE_OK = "TRANSFER_DATABASE_OK";

    public static final String DB_SERVICE_NAME = "DB_SERVICE_NAME";

    public static final String WEB_SERVICE_NAME = "WEB_SERVICE_NAME";

    public static String STR(String key) {
        String value = "";
        ResourceBundle d = null;
        try {
            // The bundle is looked up on every call, but ResourceBundle caches loaded bundles, so
            // repeated calls do not reread the file.
            d = ResourceBundle.getBundle(PROPERTY_FILE);
            value = d.getString(key);
        } catch (Exception e) {
            LazyLog.warning("SString-STR",e.toString());
        }
        return value;
    }

    public static String LANG(String key) {
        String value = "";
        Locale locale = new Locale("en", "US");
        // Unlike STR, there is no catch here, so a MissingResourceException reaches the caller.
        ResourceBundle resb = ResourceBundle.getBundle(LANGUAGE_FILE, locale);
        value = resb.getString(key);
        return value;
    }

    public static int INT(String key) {
        int value = 0;
        ResourceBundle d = null;
        try {
            d = ResourceBundle.getBundle(PROPERTY_FILE);
            // A value with spaces or a non-number such as abc fails parseInt and yields 0, the
            // same result as a missing key.
            value = Integer.parseInt(d.getString(key));
        } catch (Exception e) {
            LazyLog.warning("SString-INT",e.toString());
        }
        return value;
    }

}

/*
 * Formats each log record as one CRLF-terminated line of date, logger name, level and raw message.
 */
package com.peldara.iw;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class OneLineFormatter extends Formatter {

	@Override
	public String format(LogRecord rec) {

		String str = "" + new Date(rec.getMillis()) + " :" + rec.getLoggerName()
				+ ": " + rec.getLevel() + " : " + rec.getMessage();

		str += "\r\n";

		return str;
	}
}

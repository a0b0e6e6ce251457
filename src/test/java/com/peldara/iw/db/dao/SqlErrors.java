package com.peldara.iw.db.dao;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.peldara.iw.LazyLog;
import com.peldara.iw.TestHome;

/** The DAOs catch SQLException and log it: this collects the warnings they log so a DAO test fails on any SQL error. */
class SqlErrors extends Handler {
	/**
	 * One handler for all test classes; removeHandler in start() needs this same object.
	 */
	private static final SqlErrors INSTANCE = new SqlErrors();
	private final List<String> errors = new ArrayList<String>();

	/** The database of TestHome, and an empty error list. */
	static synchronized void start() throws Exception {
		TestHome.database();
		LazyLog.warning("SqlErrors", "DAO test"); // LazyLog resets the root logger's handlers once, on first use
		Logger root = Logger.getLogger("");
		// Removed before adding, so each test class's start() leaves it registered once.
		root.removeHandler(INSTANCE);
		root.addHandler(INSTANCE);
		INSTANCE.errors.clear();
	}

	static synchronized void check() {
		// Compared as text so the failure message lists the logged errors.
		assertEquals("[]", INSTANCE.errors.toString());
	}

	@Override
	public synchronized void publish(LogRecord r) {
		// WARNING and above count, except this class's own message and loggers under
		// org.logicalcobwebs.
		if (r.getLevel().intValue() >= Level.WARNING.intValue() && !"SqlErrors".equals(r.getLoggerName())
				&& !r.getLoggerName().startsWith("org.logicalcobwebs"))
			errors.add(r.getLoggerName() + ": " + r.getMessage());
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}

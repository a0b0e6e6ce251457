/*
 * Starts a script under stubs as a child Java process in single-file source mode, passing port 0
 * so it picks a free port. The constructor blocks until the process prints its first line, takes
 * the URL from it, and fails if that line is missing or has an unexpected form. close() kills the
 * process and waits for it to end.
 */
package com.peldara.iw.service;

import com.peldara.iw.TestHome;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;

/** Runs one of the stand-ins in stubs/ (java stubs/X.java 0) on a free port of 127.0.0.1; close() stops it. */
class StandIn implements AutoCloseable {
	final Process process;
	final String url;

	StandIn(String file) throws Exception {
		process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				TestHome.REPO.resolve("stubs/" + file).toString(), "0").redirectErrorStream(true).start();
		// Stderr is merged into this stream, so an early error message ends up as the failure
		// text; null means the process ended before printing anything.
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("listening on "))
			throw new IllegalStateException(file + ": " + line);
		// Everything after the prefix is the base URL that the tests use.
		url = line.substring("listening on ".length());
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		// Waiting for the process to exit before returning.
		process.waitFor();
	}
}

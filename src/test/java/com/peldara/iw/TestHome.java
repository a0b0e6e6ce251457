package com.peldara.iw;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.tools.ij;

/**
 * The tests' install folder: Surefire runs in target/test-home (pom.xml), which gets what bin/central.sh setup
 * makes: settings.ini, moxa_cert and a database from schema.sql, served by Derby's network server on 1527.
 */
public final class TestHome {
	/**
	 * Surefire sets basedir to the module folder. Without it, ../.. from target/test-home leads
	 * there too.
	 */
	public static final Path REPO = Paths.get(System.getProperty("basedir", "../.."));
	private static NetworkServerControl derby;

	private TestHome() {
	}

	/** settings.ini and moxa_cert in the working directory. */
	public static synchronized void files() throws Exception {
		Path ini = Paths.get("settings.ini");
		// An existing file is kept, so values that earlier tests in this JVM wrote stay.
		if (!Files.exists(ini))
			Files.copy(REPO.resolve("src/main/install/settings.ini"), ini, StandardCopyOption.REPLACE_EXISTING);
		// waitFor makes sure the keystore exists before the method returns.
		if (!new File("moxa_cert").exists())
			new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "central", "-keyalg", "RSA", "-dname", "CN=Central", "-storetype", "JKS", "-keystore",
					"moxa_cert", "-storepass", "CHANGE_ME", "-keypass", "CHANGE_ME").inheritIO().start().waitFor();
	}

	/** Creates the database dbName from schema.sql (deleting an old one). */
	public static void createDb(String dbName) throws Exception {
		// Clearing the folder first makes create=true build a fresh database from the script.
		deleteDir(new File(dbName));
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + dbName + ";create=true")) {
			ij.runScript(c, new FileInputStream(REPO.resolve("src/main/install/schema.sql").toFile()), "UTF-8", System.out,
					"UTF-8");
		}
		// Derby reports a successful shutdown of one database by throwing SQLException. The
		// shutdown frees the files for the network server.
		try {
			DriverManager.getConnection("jdbc:derby:" + dbName + ";shutdown=true");
		} catch (java.sql.SQLException expected) {
		}
	}

	/** The install folder with a fresh management_run served on 1527, as the service leaves it. */
	public static synchronized void database() throws Exception {
		files();
		// One server per JVM; later calls keep the database as earlier tests left it.
		if (derby != null)
			return;
		createDb("management_run");
		derby = new NetworkServerControl(InetAddress.getByName("localhost"), 1527);
		derby.start(null);
		// Pings for about 10 s (50 × 200 ms). If no ping answers it returns anyway, and the first
		// connection fails instead.
		for (int i = 0; i < 50; i++) {
			try {
				derby.ping();
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
	}

	/** Closes the pool, stops the server database() started and shuts down dbNames, so a test can start the service. */
	public static synchronized void stopDatabase(String... dbNames) throws Exception {
		// The pool goes first, so no pooled connection is open when the server stops.
		com.peldara.iw.db.DbUtil.destoryConnectionPool();
		if (derby != null)
			derby.shutdown();
		// Cleared, so the next database() recreates management_run and starts a new server.
		derby = null;
		for (String db : dbNames)
			try {
				DriverManager.getConnection("jdbc:derby:" + db + ";shutdown=true");
			} catch (java.sql.SQLException expected) {
			}
	}

	/**
	 * Deletes depth first. listFiles gives null for a plain or missing file, and failed deletes
	 * are ignored.
	 */
	public static void deleteDir(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				deleteDir(c);
		f.delete();
	}
}

/*
 * Copies the shipped settings.ini, with the DSCI TCP debug flag switched on, into a temporary
 * folder, and writes a settings.ini.old holding only server_ip_user. main then runs in a child JVM
 * started in that folder. main prints one line per OcmConfig call; the parent checks those lines
 * in order, then reloads settings.ini with ini4j to see both the written keys and the defaults
 * that must survive the writes.
 */
package com.peldara.iw;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.ini4j.Ini;
import org.junit.Test;

/**
 * OcmConfig reads and writes settings.ini of the working directory (the install folder), so the
 * calls run in a child JVM started in a folder holding the shipped default settings.ini.
 */
public class OcmConfigTest {

	/** The calls the service and the webapp make, run in the child JVM. */
	public static void main(String[] args) {
		// getIniData_OLD reads settings.ini.old, where only server_ip_user is set.
		System.out.println(OcmConfig.getIniData_OLD("SERVER", "server_ip_user") + "|"
				+ OcmConfig.getIniData_OLD("SERVER", "block_action_mode"));
		OcmConfig.setIniData("SERVER", "twilio_number", "+15550100");
		// Prints the setter's result first; the next line reads the value back through the getter.
		System.out.println(OcmConfig.setDataConnectionIdleTimeout(30));
		System.out.println(OcmConfig.getDataConnectionIdleTimeout());
		System.out.println(OcmConfig.getIniData("SERVER", "twilio_number"));
		// Prints the SQL flag and then the DSCI TCP flag; the parent expects "false true" because
		// only the DSCI TCP flag was switched on.
		System.out.println(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_SQL) + " "
				+ OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP));
	}

	private static String location(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	public void readsAndWritesSettingsOfWorkingDirectory() throws Exception {
		Path dir = Files.createTempDirectory("ocmconfig");
		Path ini = dir.resolve("settings.ini");
		String defaults = new String(Files.readAllBytes(TestHome.REPO.resolve("src/main/install/settings.ini")), StandardCharsets.UTF_8);
		// Turning on one flag in the copied defaults lets the debug check tell an edited key from
		// the shipped one.
		Files.write(ini, defaults.replace("rd_debug_dsci_tcp = 0", "rd_debug_dsci_tcp = 1").getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("settings.ini.old"), "[SERVER]\nserver_ip_user = 10.0.0.5\n".getBytes(StandardCharsets.UTF_8));

		// The class path joins the code locations of the test, OcmConfig and ini4j, so the child
		// JVM can load main, OcmConfig and Ini.
		String cp = location(OcmConfigTest.class) + File.pathSeparator + location(OcmConfig.class)
				+ File.pathSeparator + location(Ini.class);
		// directory() makes the temporary folder the child's working directory, the folder whose
		// settings.ini OcmConfig reads and writes; stderr is kept apart, so only printed results
		// are compared.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", cp, OcmConfigTest.class.getName()).directory(dir.toFile()).redirectErrorStream(false).start();
		List<String> out = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream())).lines()
				.collect(java.util.stream.Collectors.toList());
		assertEquals(0, p.waitFor());

		assertEquals("10.0.0.5|", out.get(0)); // missing key of the old file reads as ""
		assertEquals("true", out.get(1));
		assertEquals("30", out.get(2));
		assertEquals("+15550100", out.get(3));
		assertEquals("false true", out.get(4));

		Ini saved = new Ini();
		FileInputStream fis = new FileInputStream(ini.toFile());
		saved.load(fis);
		fis.close();
		assertEquals("+15550100", saved.get("SERVER", "twilio_number"));
		assertEquals("30", saved.get("SERVER", "data_connection_idle_timeout"));
		// server_cmd_port and log_level come from the shipped defaults, so matching them shows
		// that the writes kept other keys and the LOG section.
		assertEquals("63210", saved.get("SERVER", "server_cmd_port"));
		assertEquals("1", saved.get("LOG", "log_level"));
	}
}

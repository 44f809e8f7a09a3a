/*
 * Integration tests that start the assembled OSGi runtime as a separate java process, optionally
 * pointing it at a properties file through a system property, then check the captured console log,
 * the listening ports and created directories. launch copies configuration/config.ini into a fresh
 * temp directory, starts the framework jar with its output redirected to a log file, and polls
 * that file until the last bundle in AFTER_JETTY reports started. The started process is kept in a
 * field so kill can stop it after each test.
 */
package com.ibm.nex.rsi.application;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Launches the assembled runtime the way the README does and reads its log.
 */
public class RSIApplicationIT {

	/**
	 * Bundles expected to report started after a given log position, in exactly this order; the
	 * last one is also the marker launch waits for.
	 */
	private static final List<String> AFTER_JETTY = List.of("org.eclipse.equinox.http.registry",
			"com.ibm.nex.core.rest.resource", "com.ibm.nex.xca.capabilities", "com.ibm.nex.capabilities",
			"com.ibm.nex.rest.resource.capabilities", "com.ibm.nex.registration.manager", "com.ibm.nex.ois.batch",
			"com.ibm.nex.ois.pr0cmnd");

	private Process process;
	/**
	 * JUnit makes a new instance per test, so each test gets its own directory; this initializer
	 * can throw, which is why the constructor declares Exception.
	 */
	private final Path dir = Files.createTempDirectory("rsi");

	public RSIApplicationIT() throws Exception {
	}

	@After
	public void kill() throws Exception {
		process.destroy();
		// Waiting for exit before the next test lets the process release ports such as 12000.
		process.waitFor();
	}

	private Path properties(String text) throws Exception {
		return Files.writeString(dir.resolve("rsi.properties"), text);
	}

	/** Starts RSI with the given properties file (null: none) and returns its log once the start loop ends. */
	private String launch(Path properties) throws Exception {
		Path config = Files.createDirectories(dir.resolve("configuration"));
		Files.copy(Paths.get("configuration/config.ini"), config.resolve("config.ini"));
		Path log = dir.resolve("console.log");
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		if (properties != null) {
			command.add("-Dcom.ibm.optim.rsi.properties=" + properties);
		}
		command.addAll(List.of("-jar", "target/plugins/org.eclipse.osgi.jar", "-configuration", config.toString(), "-consoleLog"));
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Up to 600 polls of 100 ms, about one minute, before failing with the full log.
		for (int i = 0; i < 600; i++) {
			String text = Files.readString(log);
			if (text.contains("Bundle com.ibm.nex.ois.pr0cmnd started")) {
				return text;
			}
			Thread.sleep(100);
		}
		fail("RSI did not start:\n" + Files.readString(log));
		// Never reached because fail throws, but the compiler needs a return.
		return null;
	}

	/**
	 * Any connection failure, not only a refused one, counts as not listening.
	 */
	private static boolean listening(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void assertStartedInOrder(String log, int from) {
		// Also rejects -1, the result when the starting marker is absent.
		assertTrue(log, from > 0);
		for (String bundle : AFTER_JETTY) {
			// Each search begins at the previous match, so for example a bundle found at 620 must
			// be followed by the next one beyond 620.
			int at = log.indexOf("Bundle " + bundle + " started", from);
			assertTrue(bundle + " not started after " + from + ":\n" + log, at > from);
			from = at;
		}
	}

	@Test
	public void startsWithDefaults() throws Exception {
		String log = launch(null);
		assertTrue(listening(12000));
		assertStartedInOrder(log, log.indexOf("Started oejs.Server"));
		// Severity 4 in an Eclipse log entry is an error; (?s) lets the pattern span lines.
		assertFalse(log, log.matches("(?s).*!ENTRY \\S+ 4 .*"));
	}

	@Test
	public void startsWithPropertiesFile() throws Exception {
		Path workDir = dir.resolve("work/root");
		String log = launch(properties("org.osgi.service.http.port=12001\ncom.ibm.optim.rsi.workdir.root=" + workDir));
		assertTrue(log, log.contains("{com.ibm.optim.rsi.workdir.root=" + workDir + ", org.osgi.service.http.port=12001}"));
		assertTrue(listening(12001));
		assertFalse(listening(12000));
		assertTrue(Files.isDirectory(workDir));
	}

	@Test
	public void missingPropertiesFileKeepsDefaults() throws Exception {
		String log = launch(dir.resolve("missing.properties"));
		assertTrue(log, log.contains("Unable to locate file '" + dir.resolve("missing.properties") + "'"));
		assertTrue(listening(12000));
	}

	@Test
	public void httpsEnabledTurnsPlainHttpOff() throws Exception {
		Path keystore = dir.resolve("keystore.p12");
		// The keystore must be created successfully, exit code 0, before launching.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "rsi",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-storepass", "secret", "-keystore", keystore.toString())
				.inheritIO().start().waitFor());
		String log = launch(properties("org.eclipse.equinox.http.jetty.https.enabled=TRUE\n"
				+ "org.eclipse.equinox.http.jetty.https.port=12443\n"
				+ "org.eclipse.equinox.http.jetty.ssl.keystore=" + keystore + "\n"
				+ "org.eclipse.equinox.http.jetty.ssl.password=secret\n"));
		assertTrue(log, listening(12443));
		assertFalse(listening(12000));
		assertTrue(log, log.contains("org.eclipse.equinox.http.jetty.ssl.password=********"));
		// The password value must be masked everywhere in the log, not just on the property line.
		assertFalse(log, log.contains("secret"));
	}

	@Test
	public void jettyFailingToStartIsLoggedAndTheOthersStillStart() throws Exception {
		String log;
		// Holding port 12000 open makes Jetty's bind fail while the runtime starts.
		try (ServerSocket taken = new ServerSocket(12000)) {
			log = launch(null);
		}
		int error = log.indexOf("Error while attempting to start bundle org.eclipse.equinox.http.jetty");
		assertTrue(log, error > 0);
		assertTrue(log, log.indexOf("java.net.BindException: Address already in use", error) > 0);
		// The remaining bundles must still start, in order, after the shutdown message that
		// follows the Jetty error.
		assertStartedInOrder(log, log.indexOf("Runtime Services Interface (RSI) shutting down...", error));
	}
}

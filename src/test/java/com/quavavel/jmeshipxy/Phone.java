package com.quavavel.jmeshipxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The MIDlet in MicroEmulator, headless, started as the README starts it (system class loader,
 * the suite's JAD), with the tracker stand-in of stubs/ behind its Server-URL and WAP-Gateway.
 * A test presses commands and keys and reads the screens as a user would.
 */
class Phone {

	/**
	 * One server shared by every test in this JVM, started on first use; stub() is synchronized so
	 * it starts only once.
	 */
	private static String stub;

	final MidletJmeQuavaVel midlet;
	final DisplayAccess display;

	/** Starts the MIDlet with these settings; hostArgs go to MicroEmulator first (say --rms file). */
	Phone(String serverUrl, String gateway, String... hostArgs) throws Exception {
		List<String> jad = new ArrayList<>();
		// The suite's JAD is copied unchanged except the Server-URL and WAP-Gateway lines; a JAD
		// without those lines gets no such setting.
		for (String line : Files.readAllLines(new File("src/main/jad/jmeshipxy.jad").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("Server-URL:"))
				line = "Server-URL: " + serverUrl;
			if (line.startsWith("WAP-Gateway:"))
				line = "WAP-Gateway: " + gateway;
			jad.add(line);
		}
		File file = File.createTempFile("jmeshipxy", ".jad", new File("target"));
		Files.write(file.toPath(), jad, StandardCharsets.UTF_8);
		List<String> args = new ArrayList<>(Arrays.asList(hostArgs));
		args.addAll(Arrays.asList("--usesystemclassloader", MidletJmeQuavaVel.class.getName(), "--propertiesjad", file.getPath()));
		Headless.main(args.toArray(new String[0]));
		// The cast needs this JAD's MIDlet to be the current one when Headless.main returns.
		midlet = (MidletJmeQuavaVel) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** The MIDlet against the stand-in with its own ship file, at Server-URL and at the gateway. */
	static Phone start(String... hostArgs) throws Exception {
		return new Phone(stub() + "dll/nmp.dll", stub(), hostArgs);
	}

	/** The root URL of the stand-in with its own ship file, started once. */
	static synchronized String stub() throws Exception {
		if (stub == null)
			stub = startStub("stubs/ships.txt");
		return stub;
	}

	/** Starts stubs/TrackerStub.java on a free port; returns its root URL. */
	static String startStub(String shipFile) throws Exception {
		int port = freePort();
		stubProcess(port, shipFile);
		return url(port);
	}

	static Process stubProcess(int port, String shipFile) throws Exception {
		// The stub runs as a single source file under the same Java as the tests; stderr is merged
		// so its failures reach the reader below.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TrackerStub.java", "" + port, shipFile)
				.redirectErrorStream(true).start();
		// Without the hook, server processes would outlive the test run.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Blocks until the server prints its banner; a process that ends first gives null and
		// fails the start.
		for (String line = out.readLine(); line == null || !line.startsWith("tracker stand-in"); line = out.readLine()) {
			if (line == null)
				throw new IllegalStateException("the stand-in did not start");
		}
		return process;
	}

	static String url(int port) {
		return "http://127.0.0.1:" + port + "/";
	}

	static int freePort() throws Exception {
		// The port is closed again before it is returned, so it was free only when checked.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	Displayable current() {
		return display.getCurrent();
	}

	/** Waits for a screen of this kind whose title (an alert: its text) starts with text, null for any. */
	<T extends Displayable> T waitFor(Class<T> kind, String text, long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			// An alert is matched by its text; other screens by their title, trimmed and compared
			// as a prefix, so "请输入" matches any input box.
			String shown = d instanceof Alert ? ((Alert) d).getString() : d == null ? null : d.getTitle();
			if (kind.isInstance(d) && (text == null || (shown != null && shown.trim().startsWith(text))))
				return kind.cast(d);
			Thread.sleep(20);
		}
		Displayable d = current();
		throw new AssertionError("no " + kind.getSimpleName() + " " + text + " on the screen, but " + d
				+ (d instanceof Alert ? " " + ((Alert) d).getString() : d == null ? "" : " " + d.getTitle()));
	}

	<T extends Displayable> T waitFor(Class<T> kind, String text) throws Exception {
		return waitFor(kind, text, 10);
	}

	/** Chooses the command with this label on the current screen, as its soft key does. */
	void press(String label) throws Exception {
		// The command goes to the screen it was read from, even if the screen changes meanwhile.
		Displayable d = current();
		Vector<?> commands = display.getCurrentUI().getCommandsUI();
		for (Object ui : commands) {
			Command c = ((CommandUI) ui).getCommand();
			if (c.getLabel().equals(label)) {
				onEventThread(() -> display.commandAction(c, d));
				// A second, empty run on the event thread waits for the screen change the command
				// queued; it is skipped once the MIDlet has left.
				if (!exited())
					onEventThread(() -> { });	// the screen it set is current now
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/** Presses and releases a key on the phone's keypad. */
	void key(int keyCode) throws Exception {
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		// The empty run lets the event thread finish handling the key before the test reads state.
		onEventThread(() -> { });
	}

	void onEventThread(Runnable runnable) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// countDown sits in finally, so a runnable that throws still releases the wait; its
		// exception stays on the event thread.
		display.getDisplay().callSerially(() -> {
			try {
				runnable.run();
			} finally {
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS))
			throw new AssertionError("the event thread is stuck");
	}

	/** The MIDlet has left: MicroEmulator dropped its context. */
	boolean exited() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** Waits for the MIDlet to leave. */
	void waitForExit(long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!exited() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		if (!exited())
			throw new AssertionError("the MIDlet did not exit; on the screen: " + current());
	}
}

/*
 * Each helper acts on the MIDlet's static GameCanvas state from the test thread, then polls until
 * the canvas loop has advanced frameCount, so the next check sees the action handled. Every wait
 * fails the test after 15 seconds.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window, once a JVM, and drives it as the
 * canvas is driven: keys through keyPressed, server lines through GameCanvas.messages.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start(String rms) {
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GameMIDlet"});
		waitFor(() -> GameCanvas.chatArea != null && GameCanvas.frameCount > 1);
	}

	// The terms dialog of a first start put aside, and what goes to the server kept in
	// GameCanvas.pendingMessages: a worker that is not running stands in for the line
	static void startOffline() {
		start("memory");
		GameCanvas.chatArea.dialogs.removeAllElements();
		GameCanvas.worker = new Thread();
	}

	static void key(int code) {
		waitFor(() -> GameCanvas.state == 0);
		GameCanvas.instance.keyPressed(code);
		frames(2);
	}

	static void line(String line) {
		GameCanvas.messages.addElement(line);
		frames(2);
	}

	static void frames(int count) {
		// The end is fixed before waiting: starting from frame 10, frames(2) returns at 12, so at
		// least one whole frame ran after the call.
		int end = GameCanvas.frameCount + count;
		waitFor(() -> GameCanvas.frameCount >= end);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// Fails the test with "timed out" once 15000 ms pass; the condition is checked every
			// 20 ms.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	static MenuPanel top() {
		return (MenuPanel) GameCanvas.chatArea.dialogs.lastElement();
	}

	// What the top dialog shows and offers: title, text or items, and choices
	static String shown() {
		MenuPanel p = top();
		StringBuilder b = new StringBuilder(p.title + "|" + p.text);
		// Items and choices are String[] pairs, shown as key=label, such as 1=进入.
		for (Object item : p.items) b.append("|").append(((String[]) item)[0]).append("=").append(((String[]) item)[1]);
		for (Object choice : p.choices) b.append("|").append(((String[]) choice)[0]).append("=").append(((String[]) choice)[1]);
		return b.toString();
	}

	// Takes what went to the server since the last call
	static String sent() {
		// The double cast lets String.join take the Vector; every element must be a String.
		String s = String.join(",", (Iterable<String>) (Iterable<?>) GameCanvas.pendingMessages);
		GameCanvas.pendingMessages.removeAllElements();
		return s;
	}
}

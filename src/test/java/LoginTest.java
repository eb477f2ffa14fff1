/*
 * Runs the MIDlet against StandInServer, which is started as a second JVM on a free port and whose
 * output gathers in log: "<- " lines are what it got and "-> " lines are what it sent. The tests
 * run in name order and build on each other. Test a keeps an account under the temporary home and
 * leaves the main menu showing. Test b logs in from a second MicroEmulator process that shares
 * that home, and c and d start from the menu a left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The program against the stand-in server: first start, returning start, main menu, a server page
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	static Process server;
	/**
	 * A StringBuffer, because the reader thread appends while the tests search it; it only grows,
	 * so index comparisons span the whole run.
	 */
	static final StringBuffer log = new StringBuffer();
	static String home;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "-cp", "target/classes", "StandInServer", "" + port).redirectErrorStream(true).start();
		new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"))) {
				for (String line; (line = in.readLine()) != null; ) log.append(line).append('\n');
			} catch (Exception ex) {
			}
		}).start();
		Phone.waitFor(() -> log.indexOf("listening") >= 0);
		home = Files.createTempDirectory("home").toString();
		System.setProperty("user.home", home);
		Phone.start("file");
		// The loopback proxy at the stand-in's port
		GameCanvas.putSetting("newproxy", "#1_h127.0.0.1:" + port);
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	@Test
	public void a_firstStartShowsTheTermsThenLogsInAsNewAndKeepsTheAccount() throws Exception {
		assertEquals("服务条款", Phone.top().title);
		assertTrue(Phone.shown().endsWith("|1=进入|0=退出"));
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.activeScreen instanceof MainMenu);
		assertTrue(log.indexOf("<- new\n") >= 0);
		// With false, the store must already exist; record 1 should hold the account as usr: and
		// pwd: lines.
		RecordStore store = RecordStore.openRecordStore("kawa", false);
		String kept = new String(store.getRecord(1), "UTF-8");
		store.closeRecordStore();
		assertTrue(kept.contains("usr:" + GameCanvas.getSetting("usr") + "\n"));
		assertTrue(kept.contains("pwd:" + GameCanvas.getSetting("pwd") + "\n"));
	}

	@Test
	public void b_returningStartLogsInWithTheKeptAccount() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		Process again = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Duser.home=" + home,
				"org.microemu.app.Headless", "--rms", "file", "--appclassloader", "system", "GameMIDlet").redirectOutput(new File(home, "again.log")).redirectErrorStream(true).start();
		try {
			String login = "<- " + GameCanvas.getSetting("usr") + "\\u001f" + GameCanvas.getSetting("pwd") + "\\u001eqp\n";
			Phone.waitFor(() -> log.indexOf(login) >= 0);
			// This must be a main sent after this login, not the one test a received.
			Phone.waitFor(() -> log.lastIndexOf("-> <s>main") > log.indexOf(login));
		} finally {
			again.destroy();
		}
	}

	@Test
	public void c_mainMenuMovesJumpsShowsKeptPagesAsksTheServerAndAsksToQuit() throws Exception {
		MainMenu menu = (MainMenu) GameCanvas.activeScreen;
		Phone.key(Phone.UP);
		assertEquals(7, menu.selectedIndex);
		Phone.key('9');
		assertTrue(Phone.shown().startsWith("游戏帮助|"));
		assertFalse(log.toString().contains("cache xtr"));
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		// The request is logged before the reply arrives, so the wait also needs a dialog to be
		// open.
		Phone.waitFor(() -> log.indexOf("<- new1\n") >= 0 && !GameCanvas.chatArea.dialogs.isEmpty());
		assertTrue(Phone.shown().startsWith("酒吧活动|"));
		Phone.key(Phone.FIRE);
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.shown().contains("您确定要退出游戏？|\u001b<quitgame=确定|=取消"));
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(GameCanvas.chatArea.dialogs.isEmpty());
		assertTrue(GameCanvas.activeScreen == menu);
	}

	@Test
	public void d_aServerMenuItemWithChoicesSendsPrefixIdAndChoice() throws Exception {
		OutputStream console = server.getOutputStream();
		console.write("<menu(x:~\\u0016xximAcc )(c:[ info]资料|[ photo]相册)>好友|[42]小红|[77]老王\n".getBytes("UTF-8"));
		console.flush();
		Phone.waitFor(() -> !GameCanvas.chatArea.dialogs.isEmpty());
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> log.indexOf("<- \\u0016xximAcc 77 photo\n") >= 0 && !GameCanvas.chatArea.dialogs.isEmpty());
		assertTrue(Phone.shown().startsWith("交友相册|"));
	}
}

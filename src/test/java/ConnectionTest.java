/*
 * Runs against refused local ports, in name order because only the first test calls Phone.start
 * and the later ones rely on its state. It checks that a failed login leaves the cannot-connect
 * dialog with the worker cleared and the queue empty. It checks which hosts and parameters the
 * city's newproxy block yields, and that settings are saved and loaded back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The line to the server with none there: the proxy chosen from the settings, and the settings kept
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {

	/**
	 * Binds a free port and closes it at once, so a connection to it is refused.
	 */
	static int closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void a_withNoServerTheLoginEndsInCannotConnect() throws Exception {
		Phone.start("memory");
		GameCanvas.putSetting("newproxy", "#1_h127.0.0.1:" + closedPort());
		Phone.key(Phone.FIRE);
		// Waits for the dialog that NetWorker.fail adds; its text keeps the leading space after
		// "<pmg>".
		Phone.waitFor(() -> !GameCanvas.chatArea.dialogs.isEmpty() && Phone.top().text.toString().equals(" 无法建立网络连接"));
		assertNull(GameCanvas.worker);
		assertEquals(0, GameCanvas.pendingMessages.size());
		assertTrue(GameCanvas.activeScreen == null);
	}

	@Test
	public void b_theCitysBlockOfNewproxyGivesTheHostsAndAMissingBlockSendsNothing() throws Exception {
		int one = closedPort(), two = closedPort();
		GameCanvas.selectedCity = null;
		GameCanvas.putSetting("newcitys", "000000001|南方#2");
		// As the assertions show, the city from newcitys selects the "#2" block of newproxy: its h
		// entries become proxyHosts and its s entry proxyParams.
		GameCanvas.putSetting("newproxy", "#1_h127.0.0.1:1#2_h127.0.0.1:" + one + "|s7|h127.0.0.1:" + two);
		GameCanvas.enqueueMessage("x");
		assertEquals("南方", GameCanvas.selectedCity);
		assertArrayEquals(new String[] {"127.0.0.1:" + one, "127.0.0.1:" + two}, GameCanvas.proxyHosts);
		assertArrayEquals(new String[] {"7"}, GameCanvas.proxyParams);
		Phone.waitFor(() -> GameCanvas.worker == null);
		// A city with no block in newproxy sends nothing: no worker starts and the queue stays
		// empty.
		GameCanvas.selectedCity = "北方#3";
		GameCanvas.enqueueMessage("y");
		assertNull(GameCanvas.worker);
		assertEquals("北方#3", GameCanvas.selectedCity);
		assertEquals(0, GameCanvas.pendingMessages.size());
	}

	@Test
	public void c_settingsFromTheServerAreKeptAndLoadedBack() {
		// Two lines under the same key: the later value replaces the earlier one and survives
		// clearing and loading back, along with "ver".
		Phone.line("<set(page)><pmg(x:a)>b:c");
		Phone.line("<set(page)><pmg>d:e");
		GameCanvas.settings.removeAllElements();
		GameCanvas.loadSettings();
		assertEquals("<pmg>d:e", GameCanvas.getSetting("page"));
		assertEquals("1", GameCanvas.getSetting("ver"));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class NoServerTest {

	@Test
	public void withNoServerTheLoginEndsInCannotConnect() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Phone.start("memory");
		GameCanvas.putSetting("newproxy", "#1_h127.0.0.1:" + port);
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> !GameCanvas.chatArea.dialogs.isEmpty() && Phone.top().text.toString().equals(" 无法建立网络连接"));
		assertNull(GameCanvas.worker);
		assertEquals(0, GameCanvas.pendingMessages.size());
		assertTrue(GameCanvas.activeScreen == null);
	}
}

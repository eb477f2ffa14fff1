/*
 * Sends the login once, when it is built, then uses every key and draws the background, the hall
 * and a caption until the server replaces it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A returning player's start: the loading view while it logs in once with the kept account
public final class WelcomeScreen implements Screen {

	public WelcomeScreen() {
		// The login goes out once per instance, with null as its argument.
		GameCanvas.sendLogin(null);
	} // WelcomeScreen()

	public final int handleKey(int keyCode) {
		// Every key is used here, so nothing reaches other handlers while this screen is up.
		return -1000;
	} // handleKey(int)

	// The server's <s>main replaces this screen
	public final byte processMessages(Vector messages) {
		return 0;
	} // processMessages(Vector)

	public final void paint(Graphics g) {
		GameCanvas.drawBackground(g, -42);
		GameCanvas.drawHall(g, 55, 16);
		g.setClip(0, 0, 208, 208);
		g.setColor(0xFFFFFF);
		g.drawString("幸运酒吧", 104 - GameCanvas.confirmWidth, 25, Graphics.TOP | Graphics.LEFT);
	} // paint(Graphics)
} // WelcomeScreen

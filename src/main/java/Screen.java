/*
 * Defines the three calls GameCanvas.run makes on activeScreen each frame: messages, then key,
 * then paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// What GameCanvas.run drives each frame through activeScreen
public interface Screen {

	// Returns -1000 once the key is used
	int handleKey(int keyCode);

	// Reads the server's messages; a nonzero result holds back this frame's key and the chat panel
	byte processMessages(Vector messages);

	void paint(Graphics g);
} // Screen

/*
 * Builds the GameCanvas on the first startApp only, so a later startApp reuses the canvas that
 * exists; pause and destroy do nothing here.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: makes the canvas once, which then runs the program
public final class GameMIDlet extends MIDlet {

	public final void startApp() {
		if(GameCanvas.instance == null) GameCanvas.setScreen(new GameCanvas(this, Display.getDisplay(this)));
	} // startApp()

	public final void pauseApp() {
	} // pauseApp()

	public final void destroyApp(boolean unconditional) {
	} // destroyApp(boolean)
} // GameMIDlet

/*
 * Runs a single game loop on a full-screen canvas. The loop draws into a 208x208 off-screen image
 * that paint() copies to the screen, reads resource files decoded with mixBytes, and keeps
 * settings as a flat key/value list saved to one record-store record. The constructor starts
 * run(), which shows a splash image and loads the server list, settings and version. It then loops
 * about every 150 ms: the pending key goes to the chat area and then the active screen, both
 * consume incoming messages, and the frame is drawn according to state. Static fields are shared
 * between the loop thread, the key callbacks and the NetWorker that enqueueMessage starts when
 * none is running.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Inherits from a class that permits keypresses
public final class GameCanvas extends FullCanvas implements Runnable {

	public static ChatController chatArea;
	public static Image buffer;
	public static Graphics bufferGraphics;

	/**
	 * Decodes in place: each byte is XORed with the previous already-decoded byte, and the first
	 * with the low byte of the length. Example {5,7}: the key starts at 2, so 5^2=7; then 7^7=0,
	 * giving {7,0}.
	 */
	public static void xorDecode(byte bytes[]) {
		byte key = (byte) (bytes.length & 0xff);
		for(int i=0; i<bytes.length; i++) {
			bytes[i] ^= key;
			key = bytes[i];
		} // for
	} // xorDecode

	/**
	 * Walks backwards so each byte is XORed with its predecessor before that predecessor changes,
	 * then byte 0 with xorByte. Example {3,5,6} with xorByte 3 gives {0,6,3}. An empty array is
	 * left untouched.
	 */
	public static void mixBytes(byte bytes[], byte xorByte) {
		for(int i=bytes.length-1; i>0; i--)
			bytes[i] ^= bytes[i-1];
		if(bytes.length > 0) bytes[0] ^= xorByte;
	} // mixBytes

	/**
	 * Stays null until enqueueMessage picks an entry from the "newcitys" setting; a "#..." suffix
	 * is cut off once its proxy group is found.
	 */
	public static String selectedCity = null;

	// Sets up the font, back buffer and queues, then starts the main loop
	public GameCanvas(MIDlet m, Display d) {
		midlet = m;
		display = d;
		// -1000 is the "no key waiting" value tested by the loop.
		pendingKey = -1000;
		instance = this;

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		confirmWidth = font.stringWidth("确定");
		fontHeight = font.getHeight();
		// Every drawing helper clips to this 208x208 area.
		buffer = Image.createImage(208, 208);
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setFont(font);

		settings = new Vector();
		pendingMessages = new Vector();
		messages = new Vector();
		screenStack = new Stack();
		// The loop paints only while this canvas is the current displayable, so setScreen must be
		// used to switch screens.
		currentDisplayable = this;

		// Start the thread.
		(new Thread(this)).start();
	} // GameCanvas

	public final void paint(Graphics g) {
		// All drawing happens on the loop thread; this only copies the finished buffer.
		if(buffer != null) g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Simple input
	public static int pendingKey;
	public final void keyPressed(int keyCode) {
		synchronized(GameCanvas.class) {
			// Keys are accepted only in state 0 and after the first loop frame; a newer key
			// overwrites one not yet handled.
			if(state == 0 && frameCount > 0) pendingKey = keyCode;
		}
	} // keyPressed(int)

	// A key pressed while the last one was being handled stays pending
	private static synchronized void keyHandled(int keyCode, int result) {
		// The handler's return value replaces the key only if no new key arrived meanwhile.
		// Returning -1000 clears it; returning the same code leaves it for the next consumer.
		if(pendingKey == keyCode) pendingKey = result;
	}

	public final void keyReleased(int keyCode) {
	} // keyReleased(int)

	// Saves stuff to RMS
	public static boolean saveSettings() {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore("kawa", true);
			byte bytes[] = new byte[0];
			// Serializes each pair as a "key:value\n" UTF-8 line, growing the array once per pair.
			for(int i=0; i<settings.size(); i+=2) {
				String s = settings.elementAt(i) + ":" + settings.elementAt(i+1);
				byte lineBytes[] = s.getBytes("UTF-8");
				byte newBytes[] = new byte[bytes.length + lineBytes.length + 1];
				System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
				System.arraycopy(lineBytes, 0, newBytes, bytes.length, lineBytes.length);
				newBytes[newBytes.length - 1] = '\n';
				bytes = newBytes;
			} // for

			// Settings live in a single record: the first save adds record 1, later saves
			// overwrite it.
			if(r.getNumRecords() == 0) r.addRecord(bytes, 0, bytes.length);
			else {
				r.setRecord(1, bytes, 0, bytes.length);
			} // if
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if(r != null) r.closeRecordStore();
			} catch(Exception ex) {}
		}
		return false;
	} // saveSettings()

	// Loads settings from RMS
	public static void loadSettings() {
		RecordStore r = null;
		if(settings == null) settings = new Vector();
		try {
			int index = 0;
			// Opening with create set to true means a first run finds an empty store and loads
			// nothing.
			r = RecordStore.openRecordStore("kawa", true);
			if(r.getNumRecords() > 0) {
				byte bytes[] = r.getRecord(1);
				// Splits the record at '\n', skipping empty lines, and splits each line at its
				// first ':', so values may contain colons but keys may not. Pairs are merged
				// through putSetting, replacing earlier values.
				for(int i=0; i<bytes.length; i++) {
					if(bytes[i] == '\n') {
						if(i > index) {
							byte lineBytes[] = new byte[i-index];
							System.arraycopy(bytes, index, lineBytes, 0, lineBytes.length);
							String s = new String(lineBytes, "UTF-8");
							putSetting(s.substring(0, s.indexOf(':')), s.substring(s.indexOf(':')+1));
						} // if
						index = i+1;
					} // if
				} // for
			} // if
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if(r != null) r.closeRecordStore();
			} catch(Exception ex) {}
		} // try
	} // loadSettings()

	// Sets screen
	public static void setScreen(Displayable d) {
		display.setCurrent(d);
		currentDisplayable = d;
	} // setScreen(Display)

	// Returns value from hashmap or if not found, then loads it
	private static Image getCachedImage(String name) {
		// Each image is read and decoded once, then served from the cache by name.
		if(imageCache == null) imageCache = new Hashtable();
		Image i = (Image) imageCache.get(name);
		if(i == null) {
			i = loadImage(name);
			imageCache.put(name, i);
		} // if
		return i;
	}

	// Remove a setting
	public static void removeSetting(String key) {
		// Settings alternate key, value; removing the value first keeps index i pointing at the
		// key.
		for(int i=0; i<settings.size(); i+=2) {
			if(key.equals(settings.elementAt(i))) {
				settings.removeElementAt(i+1);
				settings.removeElementAt(i);
			} // if
		} // for
	} // removeSetting(String)

	// Returns a setting
	public static String getSetting(String key) {
		// Linear scan over the keys at even indices; null when absent.
		for(int i=0; i<settings.size(); i+=2)
			if(key.equals(settings.elementAt(i)))
				return (String) settings.elementAt(i+1);
		return null;
	} // getSetting(String)

	// Puts a setting
	public static void putSetting(String key, String value) {
		// Replaces the value of a matching key, otherwise appends a new pair, so each key appears
		// once.
		for(int i=0; i<settings.size(); i+=2)
			if(key.equals(settings.elementAt(i))) {
				settings.setElementAt(value, i+1);
				return;
			} // if
		settings.addElement(key);
		settings.addElement(value);
	} // putSetting(String, String)

	/**
	 * Reads "/csys/<name>.dat" from the application jar in 256-byte chunks; any exception yields
	 * null.
	 */
	public static byte[] readResource(String name) {
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try {
			byte temp[] = new byte[256];
			is = instance.getClass().getResourceAsStream("/csys/" + name + ".dat");
			bos = new ByteArrayOutputStream();
			for(int read; (read = is.read(temp)) != -1; bos.write(temp, 0, read));
			return bos.toByteArray();
		} catch(Exception ex) {
		} finally {
			if(is != null) try {
				is.close();
			} catch(IOException ioex) {}
			if(bos != null) try {
				bos.close();
			} catch(IOException ioex) {}
		} // try
		return null;
	} // readResource

	public String versionPrefix;
	/**
	 * Keeps the text before the first '.' of the decoded version resource, e.g. "3.12" gives "3".
	 */
	private void loadVersion() {
		byte b[] = readResource("ver");
		mixBytes(b, (byte) (b.length & 0xff));
		String s = (new String(b)).trim();
		versionPrefix = s.substring(0, s.indexOf('.'));
	} // loadVersion()

	/**
	 * Without a stored "uaver", returns the resource version, and when ret is given appends "." +
	 * ret and stores it. A stored version with another leading part is rewritten using
	 * versionPrefix from loadVersion, e.g. "2.5.7" with prefix "3" becomes "3.5.7".
	 */
	public String getVersion(String ret) {
		String version = getSetting("uaver");
		if(version == null) { // user doesnt have a version
			byte b[] = readResource("ver");
			mixBytes(b, (byte) (b.length & 0xff));
			version = (new String(b)).trim();
			if(ret != null) {
				version += "." + ret;
				putSetting("uaver", version);
			} // if ret != null
		} else if(!version.startsWith(versionPrefix)) {
			version = versionPrefix + version.substring(version.indexOf("."));
		} // if
		return version;
	} // getVersion(String)

	// Will load the list of servers
	private static void loadServerList() throws Exception {
		// The decoded resource holds line blocks, each ended by an empty line. Block 0 becomes
		// serverHosts, block 1 serverNames, and later blocks are alternating key and value lines
		// put into settings.
		byte b[] = readResource("list");
		mixBytes(b, (byte) (b.length & 0xff));
		int index = 0, temp = 0;
		Vector v = new Vector();
		// h counts completed blocks; a last block without a trailing empty line is never assigned.
		for(int h=0; index < b.length; ) {
			for(temp=index; temp < b.length; temp++) {
				if(b[temp] == '\n') break;
			} // for
			// An empty line closes the current block.
			if(temp == index) {
				String array[] = new String[v.size()];
				index++;
				for(int j=0; j<array.length; j++) array[j] = (String) v.elementAt(j);
				v.removeAllElements();
				switch(h) {
				case 0:
					serverHosts = array;
					break;
				case 1:
					serverNames = array;
					break;
				default:
					for(int j=0; j<array.length; j+=2)
						putSetting(array[j], array[j+1]);
					break;
				} // switch(h)
				h++;
				continue;
			} else {
				byte lineBytes[] = new byte[temp - index];
				System.arraycopy(b, index, lineBytes, 0, lineBytes.length);
				v.addElement(new String(lineBytes, "UTF-8"));
				index = temp+1;
			}
		} // for
	} // loadServerList()

	// Loads and decodes an image resource
	public static Image loadImage(String name) {
		// Any read or decode failure returns null.
		try {
			byte b[] = readResource(name);
			mixBytes(b, (byte) (b.length & 0xff));
			return Image.createImage(b, 0, b.length);
		} catch(Exception ex) {
			return null;
		} // try
	} // loadImage(String)

	public void run() {
		try {
			// MAIN code
			Image i = null;
			// The splash image is drawn and pushed to the screen before the slower loading steps.
			bufferGraphics.setClip(0, 0, 208, 208);
			i = loadImage("first");
			bufferGraphics.drawImage(i, 104, 104, Graphics.VCENTER | Graphics.HCENTER);
			i = null;
			repaint();
			serviceRepaints();

			// The server list runs before loadSettings, so stored settings override its defaults
			// through putSetting.
			loadServerList();
			loadSettings();
			loadVersion();

			// Load the chat panel
			chatArea = new ChatController();

			// Quick check, if sys encoded username is not set, we must be first time
			if(getSetting("usr") == null) {
				messages.addElement("<pmg(i)(g:X)(c:[1]进入|[0]退出)(x:\u001b<rule))>服务条款\u001d" + 
						"{@46}" + "欢迎进入《联网斗地主》。\u001b3每周一和周四上午\u001b9为例行停机维护时间，如果无法登陆，请换个时间再试。\u001a" +
						"  《服务条款》已于官网\u001b3http://www.game.example\u001b9公布，进入游戏后即被默认阅读并同意此服务条款，请自觉遵守。");
			} else {
				activeScreen = new WelcomeScreen();
			} // if

			// Load the stored setting value
			String s;
			if((s = getSetting("setting")) != null)
				settingValue = Integer.parseInt(s);

			for(;;) {
				// Counting from 1 lets keyPressed accept keys once the loop is running.
				frameCount++;
				long start = System.currentTimeMillis();

				byte b = 0;

				// Handle button presses
				int key = pendingKey;
				// The chat area sees the key first; its return value decides what the active
				// screen receives.
				if(key != -1000) keyHandled(key, chatArea.handleKey(key));

				// Process network messages :)
				if(activeScreen != null) {
					// A nonzero result means the screen took this frame: it then gets no key and
					// the chat area skips its messages. The key is read again because the chat
					// handler may have changed it.
					b = activeScreen.processMessages(messages);
					if(b == 0 && activeScreen != null && (key = pendingKey) != -1000) // Handle button events
						keyHandled(key, activeScreen.handleKey(key));
				} // if

				if(b == 0) chatArea.processMessages(messages);

				// Draw everything
				if(currentDisplayable == this) {
					// state 0 draws screen and chat, 1 a loading spinner, 2 the hall with a moving
					// bar; other values draw nothing new.
					if(state == 0) {
						if(activeScreen != null) activeScreen.paint(bufferGraphics);
						if(chatArea != null) chatArea.paint(bufferGraphics);
					} else if(state == 1) { // LOADING SPINNER
						// Each marker is one frame apart; at frameCount 5 they use cells 11, 10
						// and 9.
						drawMarker(bufferGraphics, 100, 104, 8 + ((frameCount+2) % 4));
						drawMarker(bufferGraphics, 85, 104, 8 + ((frameCount+1) % 4));
						drawMarker(bufferGraphics, 115, 104, 8 + (frameCount % 4));
					} else if(state == 2) {
						drawBackground(bufferGraphics, -42);
						drawHall(bufferGraphics, 55, 16);
						bufferGraphics.setClip(0, 0, 208, 208);
						bufferGraphics.setColor(0xFFFFFF);
						bufferGraphics.drawString("幸运酒吧", 104 - confirmWidth, 25, Graphics.TOP | Graphics.LEFT);
						// Cycles from -2 to 99 every 3060 ms; values below 0 make drawBar draw
						// nothing.
						drawBar(bufferGraphics, 44, 64, (int) ((System.currentTimeMillis() / 30) % 102 - 2));
						if(chatArea != null) chatArea.paint(bufferGraphics);
					} // if
					// serviceRepaints waits until paint has copied the buffer.
					repaint();
					serviceRepaints();
				} // Dont paint if menu is up

				// Keep each frame at least 150 ms long
				long processingTime = System.currentTimeMillis() - start;
				// Example: 40 ms of work sleeps 110 ms; a slow frame still sleeps 10 ms.
				if(processingTime < 150)
					Thread.sleep(150 - processingTime);
				else  Thread.sleep(10);
			} // for
		} catch(Exception ex) {
			ex.printStackTrace();
		} // try
	} // run()

	public static final void drawHall(Graphics g, int x, int y) {
		// Only a 98x34 area of the "hall" image is shown.
		g.setClip(x, y, 98, 34);
		g.drawImage(getCachedImage("hall"), x, y, Graphics.TOP | Graphics.LEFT);
	}
	public static final void drawBackground(Graphics g, int y) {
		Image i = getCachedImage("bg");
		g.setClip(0, 0, 208, 208);
		// Tiles "bg" every 15 pixels across the width at the given y, so a negative y shows its
		// lower part.
		for(int x=0; x<208; x+=15)
			g.drawImage(i, x, y, Graphics.TOP | Graphics.LEFT);
	} // drawBackground(Graphics, int)

	/**
	 * Values outside 0..100 draw nothing.
	 */
	private static final void drawBar(Graphics g, int xOrigin, int y, int barValue) {
		if(barValue < 0 || barValue > 100) return;
		int x = xOrigin;
		Image i = getCachedImage("bar");
		// Draws a 5-pixel left cap, then full 40-pixel segments, then a partial segment plus a
		// 5-pixel end drawn by shifting the image left. Example 95: w=2, c=15, so the last clip
		// starts at x+80 with width 20 and the image is placed at x+50, showing its columns 30 to
		// 49.
		g.setClip(x - 5, y, 5, 10);
		g.drawImage(i, x - 5, y, Graphics.TOP | Graphics.LEFT);
		int w = barValue / 40;
		int c = barValue % 40;
		for(int z=0; z<w; z++) {
			g.setClip(x + z*40, y, 40, 10);
			g.drawImage(i, x - 5 + z*40, y, Graphics.TOP | Graphics.LEFT);
		} // for
		g.setClip(x + w*40, y, 5 + c, 10);
		g.drawImage(i, x - 45 + w*40 + c, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawBorder(Graphics g, int x, int y, int width, int height) {
		Image shu = getCachedImage("shu");
		// width and height act as right and bottom coordinates: side clips span height-y and top
		// and bottom clips span width-x. The right-hand pieces shift the image left by 208-width.
		g.setClip(x, y, 5, height-y);
		g.drawImage(shu, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(width - 5, y, 5, height-y);
		g.drawImage(shu, width - 5, y, Graphics.TOP | Graphics.LEFT);
		Image heng = getCachedImage("heng");
		g.setClip(x, y, width-x, 5);
		g.drawImage(heng, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(width - 5, y, 5, 5);
		g.drawImage(heng, width - 208, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(x, height - 5, width-x, 5);
		g.drawImage(heng, x, height - 10, Graphics.TOP | Graphics.LEFT);
		g.setClip(width - 5, height - 5, width-x, 5);
		g.drawImage(heng, width - 208, height - 10, Graphics.TOP | Graphics.LEFT);
	} // drawBorder(Graphics, int, int, int, int)

	public static final void drawAltBorder(Graphics g, int x, int y, int width, int height) {
		// Same layout as drawBorder using the "shu2" and "heng2" images.
		Image shu = getCachedImage("shu2");
		g.setClip(x, y, 5, height-y);
		g.drawImage(shu, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(width - 5, y, 5, height-y);
		g.drawImage(shu, width - 5, y, Graphics.TOP | Graphics.LEFT);
		Image heng = getCachedImage("heng2");
		g.setClip(x, y, width-x, 5);
		g.drawImage(heng, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(width - 5, y, 5, 5);
		g.drawImage(heng, width - 208, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(x, height - 5, width-x, 5);
		g.drawImage(heng, x, height - 10, Graphics.TOP | Graphics.LEFT);
		g.setClip(width - 5, height - 5, width-x, 5);
		g.drawImage(heng, width - 208, height - 10, Graphics.TOP | Graphics.LEFT);
	} // drawAltBorder(Graphics, int, int, int, int)

	public static final void drawSoftKeys(Graphics g, String tags[], int y, int height, int x, int bgCol, int tagCol) {
		// Only tags[1] (left-aligned) and tags[3] (right-aligned) are drawn; colours of 0 or below
		// skip the fills.
		g.setClip(x, y, 208, height);
		if(bgCol > 0) {
			g.setColor(bgCol);
			g.fillRoundRect(x, y, 208-(x*2), height, 2, 2);
		} // if
		y += 2;
		if(tags[1] != null) {
			int s = font.stringWidth(tags[1]);
			if(tagCol > 0) {
				g.setColor(tagCol);
				g.fillRoundRect(x+2, y, s + 10, fontHeight, 5, 5);
			} // if
			g.setColor(0xFFFFFF);
			g.drawString(tags[1], x + 5, y, Graphics.TOP | Graphics.LEFT);
		} // if
		if(tags[3] != null) {
			int s = font.stringWidth(tags[3]);
			if(tagCol > 0) {
				g.setColor(tagCol);
				// Example x=4 with a 20-pixel label: the pill spans 172 to 202 and the text starts
				// at 176.
				g.fillRoundRect(208 - x - 12 - s, y, s + 10, fontHeight, 5, 5);
			} // if
			g.setColor(0xFFFFFF);
			g.drawString(tags[3], 208 - x - 8 - s, y, Graphics.TOP | Graphics.LEFT);
		} // if
	} // drawSoftKeys(Graphics, String[], int, int, int, int, int)

	// Draws a marker
	public static final void drawMarker(Graphics g, int x, int y, int index) {
		// "si" is a strip of 9-pixel cells; index 10 draws the image at x-90 to show the eleventh
		// cell.
		g.setClip(x, y, 9, 9);
		g.drawImage(getCachedImage("si"), x - (index * 9), y, Graphics.TOP | Graphics.LEFT);
	} // drawMarker(Graphics, int, int, int)

	// Draws a card icon
	public static final void drawCardIcon(Graphics g, int x, int y, int index) {
		g.setClip(x, y, 16, 16);
		// Icons form a 16-pixel grid nine per row; 54 and above come from "ico2", renumbered from
		// 0. Example 20 is column 2, row 2, drawn at x-32, y-32.
		if(index < 54)
			g.drawImage(getCachedImage("ico"), x - ((index%9) * 16), y - ((index/9) * 16), Graphics.TOP | Graphics.LEFT);
		else {
			index -= 54;
			g.drawImage(getCachedImage("ico2"), x - ((index%9) * 16), y - ((index/9) * 16), Graphics.TOP | Graphics.LEFT);
		} // if
		// Resets the clip so later drawing is not confined to the icon.
		g.setClip(0, 0, 208, 208);
	}

	public static final void drawIconBack(Graphics g, int x, int y) {
		g.setClip(x, y, 25, 184);
		g.drawImage(getCachedImage("iconback"), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawNumber(Graphics g, int x, int y, String str, int index) {
		// "num" holds 7x9 glyphs: digits in cells 0 to 9, '-' in cell 10, '+' and ':' in cell 11,
		// and index picks the 9-pixel row. Other characters leave a blank 7-pixel gap.
		Image img = getCachedImage("num");
		int j = 0;
		char ch;

		while(j < str.length()) {
			ch = str.charAt(j);
			g.setClip(x, y, 7, 9);
			if(ch >= '0' && ch <= '9') {
				g.drawImage(img, x - 7 * (ch - '0'), y - 9 * index, Graphics.TOP | Graphics.LEFT);
			} else if(ch == '-') {
				g.drawImage(img, x - 70, y - 9 * index, Graphics.TOP | Graphics.LEFT);
			} else if(ch == '+') {
				g.drawImage(img, x - 77, y - 9 * index, Graphics.TOP | Graphics.LEFT);
			} else if(ch == ':') {
				g.drawImage(img, x - 77, y - 9 * index, Graphics.TOP | Graphics.LEFT);
			} // if
			x += 7;
			j++;
		} // while
	} // drawNumber(Graphics, int, int, String ,int)

	public static void sendLogin(String extra) {
		// Clearing worker lets the enqueueMessage call below start a new NetWorker.
		worker = null;
		chatArea.showRandomTip();
		String usr = getSetting("usr");
		String pwd = getSetting("pwd");
		String ver = instance.getVersion(null);
		// The second line is version, ".", the "ver" setting, a control-character separator, then
		// friendMenu.top; the first line is "new" or the stored credentials.
		String packet = ver + "." + getSetting("ver") + "\u001d" + chatArea.friendMenu.top;
		String f = "new";
		if(usr != null) f = usr + "\u001f" + pwd + "\u001eqp";
		if(extra != null) packet += "|" + extra;
		GameCanvas.enqueueMessage(f + "\n" + packet);
		pendingText = "";
		sendCount = 0;
	} // sendLogin(String)

	public static void enqueueMessage(String message) {
		if(message.length() == 0) return;
		char ch = message.charAt(0);
		if(ch == '\u001b') { // deliver locally
			if(message.length() > 1) messages.addElement(message.substring(1));
			return;
		} else if(ch == '\u001c') { // retrieve from memory
			String msg = getSetting(message.substring(1));
			if(msg != null) {
				messages.addElement(msg);
				return;
			} // if
			pendingMessages.addElement("cache " + message.substring(1));
			state = 1;
		} else if(ch == '~') {
			pendingMessages.addElement(message.substring(1));
			state = 1;
		} else if(ch == '_') {
			state = 2;
			pendingMessages.addElement(message.substring(1));
			chatArea.showRandomTip();
		} else {
			pendingMessages.addElement(message);
		} // if

		// A worker is started only when none is running and something is queued.
		if(worker == null && pendingMessages.size() > 0) {
			if(selectedCity == null) { // initialize or random
				Vector v = new Vector();
				String w = getSetting("newcitys");
				// Reads '|'-separated cities from character offset 10 (the value of '\n'); one is
				// picked by the current time modulo the count.
				instance.setTokenizer(w, '\n', "|");
				w = null;
				while((w = instance.nextToken()) != null) v.addElement(w);
				cityList = new String[v.size()];
				v.copyInto(cityList);
				selectedCity = cityList[(int)(System.currentTimeMillis() % cityList.length)];
			} // if
			int spot = selectedCity.indexOf("#");
			String ip = getSetting("newproxy");
			// A city without a "#" suffix uses a random proxy group numbered 1 to the count of '#'
			// in "newproxy", chosen once.
			if(spot <= 0) {
				if(proxyHosts == null && proxyParams == null) {
					int len = 0;
					for(int i=0; i<ip.length(); i++)
						if(ip.charAt(i) == '#') len++;
					int index = Math.abs(random.nextInt()) % len;
					instance.selectProxy(ip, "" + (index+1));
				} // if 
				worker = new NetWorker();
				worker.start();
				return;
			} // if
			// The suffix, including '#', names the proxy group; if it is not found, the queue is
			// dropped, state becomes -1 and an error is shown locally.
			String cityParams = selectedCity.substring(spot);
			if(instance.selectProxy(ip, cityParams)) {
				selectedCity = selectedCity.substring(0, spot);
				worker = new NetWorker();
				worker.start();
			} else {
				pendingMessages.removeAllElements();
				state = -1;
				GameCanvas.messages.addElement("<pmg> 无法建立网络连接");
			} // if
		} // if
	} // enqueueMessage(String)

	// Stack
	public static void pushScreen(String screen, char type) {
		// Each screen string carries "(g:" and a level character. An empty stack or type 'a'
		// resets the stack. Otherwise higher levels are popped until a lower one (push on top) or
		// an equal one (replace). Example levels [a,c,e] with 'd' give [a,c,d].
		if(screenStack.empty()) {
			screenStack.addElement(screen);
			return;
		} else if(type == 'a') {
			screenStack.removeAllElements();
			screenStack.addElement(screen);
			return;
		} // if
		char c;
		do {
			String curValue = (String) screenStack.peek();
			int i = curValue.indexOf("(g:") + 3;
			c = curValue.charAt(i);
			if(type > c) { // Place it here
				screenStack.push(screen);
				return;
			} else if(type == c) { // Replace the top value
				screenStack.pop();
				screenStack.push(screen);
				return;
			} // if
			screenStack.pop();
		} while(type < c);
	} // pushScreen(String, char)

	// Private vars
	private int offset;
	private String separator;
	private String source;

	// Makes the text token reader START
	public final void setTokenizer(String messageText, int offset, String separator) {
		this.source = messageText;
		this.offset = offset;
		this.separator = separator;
	}

	// Uses the tokenizer above to get the next part
	// Returns NULL at the end of the text or at an empty field
	public final String nextToken() {
		// The offset moves one character past the separator, so separators are single characters.
		// Example "a||b" yields "a", null, "b", null, so loops reading until null stop at the
		// empty field.
		int delimiter1 = this.source.indexOf(this.separator, this.offset);
		String result = null;
		if(delimiter1 == this.offset) {
			// Goes to the next token
			this.offset = delimiter1 + 1;
		} else if(delimiter1 > this.offset) {
			// Gets the token from where it should be
			result = this.source.substring(this.offset, delimiter1);
			this.offset = delimiter1 + 1;
		} else if(this.offset < this.source.length()) {
			// Must be at the end
			result = this.source.substring(this.offset);
			this.offset = this.source.length() + 1;
		} // if
		return result;
	} // nextToken()

	private boolean selectProxy(String proxies, String params) {
		// Groups in proxies look like "#<id>_" followed by '|'-separated entries up to the next
		// '#'.
		if(!params.endsWith("_")) params += "_";
		int index = proxies.indexOf(params);
		if(index < 0) return false;
		// Example proxies "#1_hA|sB#2_hC" with params "1": "1_" is found at index 1, the group is
		// "hA|sB", giving hosts {A} and params {B}. Entries not starting with 's' or 'h' are
		// ignored.
		int endIndex = proxies.indexOf("#", index+2);
		if(endIndex < 0) endIndex = proxies.length();
		String catString = proxies.substring(index + params.length(), endIndex);
		Vector params2 = new Vector(), servers2 = new Vector();
		this.setTokenizer(catString, 0, "|");
		catString = null;
		while((catString = nextToken()) != null) {
			char c = catString.charAt(0);
			catString = catString.substring(1);
			if(c == 's') {
				params2.addElement(catString);
			} else if(c == 'h') {
				servers2.addElement(catString);
			} // if
		} // while
		proxyHosts = new String[servers2.size()];
		servers2.copyInto(proxyHosts);
		proxyParams = new String[params2.size()];
		params2.copyInto(proxyParams);
		return true;
	} // selectProxy(String, String)

	public static void drawSpinner(Graphics g) {
		// spinFrame cycles 0, 1, 2, moving the clip up 2 pixels per step from y=199.
		spinFrame++;
		if(spinFrame > 2) spinFrame = 0;
		g.setClip(1, 199 - (spinFrame * 2), 9, 12);
		g.drawImage(getCachedImage("si"), -17, 199 - (spinFrame * 2), Graphics.TOP | Graphics.LEFT);
	} // drawSpinner(Graphics)

	// Static var
	public static volatile int frameCount = 0;
	/**
	 * Also -1 after a failed proxy selection; read by keyPressed from the event thread.
	 */
	public static volatile byte state;
	public static volatile int running = 1;
	public static Font font;
	public static int confirmWidth, fontHeight;
	public static Displayable currentDisplayable;
	public static GameCanvas instance; // The canvas
	public static MIDlet midlet;
	public static Display display; // The display
	/**
	 * Flat list alternating key and value strings.
	 */
	public static Vector settings; // The settings
	/**
	 * Incoming messages consumed each frame by the active screen and the chat area.
	 */
	public static Vector messages; // Pending network messages
	/**
	 * Outgoing messages waiting for the NetWorker.
	 */
	public static Vector pendingMessages;
	public static Stack screenStack;
	public static int sendCount;
	public static Thread worker;
	public static String cityList[];
	public static int settingValue;
	public static Random random = new Random();
	public static String proxyHosts[];
	public static String proxyParams[];
	public static String[] serverHosts;
	public static String[] serverNames;
	public static String pendingText = "";
	public static Hashtable imageCache;
	public static Screen activeScreen;
	public static int spinFrame = 0;
} // Class

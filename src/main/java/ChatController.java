/*
 * Sits between the server's lines and the active screen, keeping a stack of dialogs, one toast and
 * one tip. processMessages feeds each line to handleCommand, which opens dialogs through parseMenu
 * and fillDialog, swaps screens, stores settings or ends the program. handleKey lets the toast or
 * the top dialog use a key before the screen sees it, and send closes a dialog and queues its
 * reply. paint draws the dialogs bottom to top, then the toast and the tip. wrap splits marked-up
 * text into lines that each carry their colour, and drawLines renders those lines token by token
 * using tokenEnd and tokenWidth. Whenever a dialog or toast appears, GameCanvas.state is set to 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The chat panel: the dialogs over the active screen, and the dispatcher of every server message
 * the screen leaves. Markup is "<TAG(OPTION)(OPTION)...>BODY": (x:PREFIX) goes before all that the
 * dialog sends, (c:[V]LABEL|[V]LABEL...) are its choices, and other options are passed over. In
 * text, \u001d ends a title, \u001a breaks the line, \u001b and a digit set the colour and {@N}
 * draws icon N.
 */
public final class ChatController implements CommandListener {
	// Text colours for \u001b and a digit; 9 is the plain text
	private static final int COLOURS[] = {0x000000, 0xFF4040, 0x40C040, 0xFFD040, 0x60A0FF, 0xFF60C0, 0x60FFFF, 0xA0A0A0, 0xFF9000, 0xFFFFFF};

	public Vector dialogs = new Vector(); // MenuPanels, the last on top
	public MenuPanel friendMenu = new MenuPanel(7);
	// 0 at start, 1 in a room, 10 in the main menu opened from the room, 2 in a game
	public int roomState;
	public boolean privateChat;
	private MessageBoard messageBoard = new MessageBoard();
	private String toast; // shown until the next key
	private String tip; // shown under the loading bar
	private String inputPrefix; // goes before the text typed in the input box

	/**
	 * Hands each message to handleCommand and removes it. Game lines are left while a game runs, and
	 * right after a game starts the rest is left for it to read from the next frame.
	 */
	public final void processMessages(Vector messages) {
		// i only moves on past a kept game line; removing a line shifts the next one into index i.
		// For example, with a LandlordGame active, ["<*>1", "<pmg>x"] keeps index 0, then handles
		// and removes index 1, and the loop ends at size 1.
		for(int i=0; i<messages.size(); ) {
			String cmd = (String) messages.elementAt(i);
			// Game lines stay only while a LandlordGame is the active screen; otherwise they go to
			// handleCommand and are removed like any other line.
			if(cmd.startsWith("<*>") && GameCanvas.activeScreen instanceof LandlordGame) {
				i++;
			} else if(this.handleCommand(cmd)) {
				// The line that started the game is not removed, so the game reads it and the
				// lines after it itself; GameTest.sitDown depends on this.
				return;
			} else {
				messages.removeElementAt(i);
			}
		} // for
	} // processMessages(Vector)

	// Returns true when the command started a game, which reads the same message again
	public final boolean handleCommand(String cmd) {
		// A result of 1 means the message board took the line; false lets processMessages remove
		// it.
		if(this.messageBoard.handleCommand(cmd) == 1) return false;
		// "<menu" becomes a menu (type 7), and pmg and msg become text boxes; parseMenu puts the
		// new dialog on top.
		if(cmd.startsWith("<pmg") || cmd.startsWith("<msg") || cmd.startsWith("<menu")) {
			this.parseMenu(cmd, true);
		} else if(cmd.startsWith("<smg")) {
			// An smg line becomes a toast in colour 9, the last entry of COLOURS.
			this.showToast(cmd, '9');
		} else if(cmd.startsWith("<input")) {
			// "<input(@)(N)(x:PREFIX)>PROMPT": N is the most characters the box takes
			MenuPanel p = this.parseMenu(cmd, false);
			// The size is the second option: ")(" ends the first one. For "<input(@)(8)(x:say
			// )>..." start points at "8", and the text up to the next ')' parses to 8.
			int start = cmd.indexOf(")(") + 2;
			TextBox box = new TextBox(p.text.toString(), "", Integer.parseInt(cmd.substring(start, cmd.indexOf(')', start))), TextField.ANY);
			box.addCommand(new Command("确定", Command.OK, 1));
			box.setCommandListener(this);
			// Kept in a field because commandAction receives only the TextBox, not the panel.
			this.inputPrefix = p.prefix;
			GameCanvas.setScreen(box);
		} else if(cmd.equals("<s>main")) {
			GameCanvas.activeScreen = new MainMenu();
		} else if(cmd.equals("<s>room")) {
			// Left from a game, the lobby goes under the room menu
			if(GameCanvas.activeScreen == null) GameCanvas.activeScreen = new MainMenu();
			this.roomState = 1;
		} else if(cmd.startsWith("<s>ddz/ddz.g")) {
			this.roomState = 2;
			new LandlordGame();
			return true;
		} else if(cmd.startsWith("<set(")) {
			// "<set(KEY)>VALUE": end is the first ')', and the value starts two characters later,
			// past ")>". "<set(page)><pmg>d:e" stores "<pmg>d:e" under "page", and it is saved at
			// once.
			int end = cmd.indexOf(')');
			GameCanvas.putSetting(cmd.substring(5, end), cmd.substring(end + 2));
			GameCanvas.saveSettings();
		} else if(cmd.startsWith("<rule1")) {
			// rule1 logs in again with null; rule0 and quitgame end the MIDlet.
			GameCanvas.sendLogin(null);
		} else if(cmd.startsWith("<rule0") || cmd.startsWith("<quitgame")) {
			GameCanvas.midlet.notifyDestroyed();
		} // if: anything else is dropped
		return false;
	} // handleCommand(String)

	// The input box's OK: the canvas comes back and the text goes out, empty too
	public final void commandAction(Command c, Displayable d) {
		// Any command counts as OK. The box's text goes out even when empty: with prefix "say "
		// and nothing typed, "say " alone is queued.
		GameCanvas.setScreen(GameCanvas.instance);
		GameCanvas.enqueueMessage(this.inputPrefix + ((TextBox) d).getString());
	} // commandAction(Command, Displayable)

	// A new dialog from markup; show puts it on top
	public final MenuPanel parseMenu(String markup, boolean show) {
		// Only "<menu" markup makes type 7; every other tag gives a type 6 text box.
		MenuPanel panel = new MenuPanel(markup.startsWith("<menu") ? 7 : 6);
		this.fillDialog(panel, markup);
		if(show) {
			this.dialogs.addElement(panel);
			// Not shown dialogs (the input box) are used only for their prompt and prefix.
			GameCanvas.state = 0;
		} // if
		return panel;
	} // parseMenu(String, boolean)

	/**
	 * Reads markup into a panel. Text goes after what the panel holds, on a new line; its prefix and
	 * choices stay unless the markup gives new ones. A menu's body is "TITLE|[ID]LABEL|...".
	 */
	public final void fillDialog(MenuPanel panel, String markup) {
		// Skips the tag name: for "<pmg(x:a)>b" i stops at 4, the first '('.
		int i = 1;
		while(i < markup.length() && markup.charAt(i) != '(' && markup.charAt(i) != '>') i++;
		// Each '(' jumps i to its ')', and i++ then moves past it. Options other than x: and c:
		// are read and dropped, as with (i) and (g:X) in the tests.
		for(char c; i < markup.length() && (c = markup.charAt(i)) != '>'; i++) {
			// A stray ')' is passed over
			if(c != '(') continue;
			int end = markup.indexOf(')', i);
			String option = markup.substring(i + 1, end);
			if(option.startsWith("x:")) panel.prefix = option.substring(2);
			else if(option.startsWith("c:")) panel.choices = readPairs(option.substring(2));
			i = end;
		} // for
		// Math.min keeps the substring in range when there is no '>': for "<msg" i is 4, the
		// length, so the body is "".
		String body = markup.substring(Math.min(i + 1, markup.length()));
		// A menu's items are replaced on every fill, not appended. The first pair's label is the
		// title: "菜单|[a]甲|[b]乙" gives title 菜单 and items {a,甲}, {b,乙}.
		if(panel.type == 7) {
			panel.items = readPairs(body);
			panel.title = ((String[]) panel.items.elementAt(0))[1];
			panel.items.removeElementAt(0);
			return;
		} // if
		int t = body.indexOf('\u001d');
		if(t >= 0) {
			panel.title = body.substring(0, t);
			body = body.substring(t + 1);
		} // if
		if(panel.text.length() > 0 && panel.text.charAt(panel.text.length() - 1) != '\u001a') panel.text.append('\u001a');
		panel.text.append(body);
	} // fillDialog(MenuPanel, String)

	// Reads "[V]LABEL|[V]LABEL..." into String[2] pairs of value and label; no [V] gives ""
	private static Vector readPairs(String s) {
		Vector pairs = new Vector();
		// Splits on '|' through GameCanvas.instance's tokenizer, so that instance must exist.
		GameCanvas.instance.setTokenizer(s, 0, "|");
		for(String field; (field = GameCanvas.instance.nextToken()) != null; ) {
			// Without a leading '[', or without a ']', end is -1: the value is "" and the label is
			// the whole field. "[1]是" gives {"1", "是"}.
			int end = field.startsWith("[") ? field.indexOf(']') : -1;
			pairs.addElement(new String[] {end < 0 ? "" : field.substring(1, end), field.substring(end + 1)});
		} // for
		return pairs;
	} // readPairs(String)

	// Shows the markup's text in colour until the next key
	public final void showToast(String text, char colour) {
		MenuPanel p = new MenuPanel(6);
		this.fillDialog(p, text);
		// The colour escape leads the string, so wrap starts the first line in that colour.
		this.toast = "\u001b" + colour + p.text;
		GameCanvas.state = 0;
	} // showToast(String, char)

	// Picks one of the '|'-separated tips of the setting "tips"
	public final void showRandomTip() {
		String tips = GameCanvas.getSetting("tips");
		if(tips == null) return;
		Vector v = readPairs(tips);
		// Labels of fields without [V] are the whole field, so each tip comes back in full;
		// nextInt picks an index from 0 to size-1.
		this.tip = ((String[]) v.elementAt(GameCanvas.random.nextInt(v.size())))[1];
	} // showRandomTip()

	/**
	 * With a toast or dialog up the key is used here and -1000 returned; else the key goes back for
	 * the active screen. FIRE or -6 picks, -7 backs out: a text box sends its first or last choice.
	 */
	public final int handleKey(int key) {
		// A toast uses exactly one key, even with dialogs open beneath it.
		if(this.toast != null) {
			this.toast = null;
			return -1000;
		} // if
		if(this.dialogs.isEmpty()) return key;
		MenuPanel p = (MenuPanel) this.dialogs.lastElement();
		int action = GameCanvas.instance.getGameAction(key);
		// The raw codes -6 and -7 are matched directly, not as game actions; in the tests
		// SOFT_LEFT picks like FIRE and SOFT_RIGHT backs out.
		boolean pick = action == Canvas.FIRE || key == -6;
		if(p.choiceFocus >= 0) { // the choice list of a menu item
			// Sends the item id followed by the choice value: prefix "go ", item b and choice 2
			// give "go b2". Backing out closes only the choice list.
			if(pick) this.send(p, ((String[]) p.items.elementAt(p.focus))[0] + ((String[]) p.choices.elementAt(p.choiceFocus))[0]);
			else if(key == -7) p.choiceFocus = -1;
			else p.choiceFocus = step(p.choiceFocus, action, p.choices.size());
		} else if(p.type == 7) {
			// FIRE on an empty menu falls to step, which leaves the focus unchanged.
			if(pick && p.items.size() > 0) {
				// With no choices the item id goes out at once. In ChatPanelTest, UP at 0 stays at
				// 0 and three DOWNs stop at 2, which sends "go c".
				if(p.choices.isEmpty()) this.send(p, ((String[]) p.items.elementAt(p.focus))[0]);
				else p.choiceFocus = 0;
			} else if(key == -7) {
				// Backing out of a menu sends nothing.
				this.dialogs.removeElement(p);
			} else {
				p.focus = step(p.focus, action, p.items.size());
			} // if
		} else if(pick || key == -7) {
			// Without choices both keys just close the box. With choices, a pick sends the first
			// value and -7 the last: "[1]是|[0]否" sends 1 or 0.
			if(p.choices.isEmpty()) this.dialogs.removeElement(p);
			else this.send(p, ((String[]) p.choices.elementAt(pick ? 0 : p.choices.size() - 1))[0]);
		} else {
			// No upper bound here; paintPanel clamps top to the lines that fit.
			p.top = step(p.top, action, Integer.MAX_VALUE);
		} // if
		return -1000;
	} // handleKey(int)

	// Closes the dialog and sends its prefix and what was picked
	private void send(MenuPanel p, String picked) {
		// Removed before the reply is queued, so the next key reaches the dialog below it or the
		// screen.
		this.dialogs.removeElement(p);
		GameCanvas.enqueueMessage(p.prefix + picked);
	} // send(MenuPanel, String)

	// UP and DOWN move value within 0..count-1
	private static int step(int value, int action, int count) {
		// Clamps the value at both ends: value 2 with count 3 stays 2 on DOWN, and 0 stays 0 on
		// UP.
		if(action == Canvas.UP && value > 0) return value - 1;
		if(action == Canvas.DOWN && value < count - 1) return value + 1;
		return value;
	} // step(int, int, int)

	// The dialogs bottom to top, the toast, and the tip under the loading bar
	public final void paint(Graphics g) {
		// Always at least 18 px.
		int lh = lineHeight();
		for(int i=0; i<this.dialogs.size(); i++) this.paintPanel(g, (MenuPanel) this.dialogs.elementAt(i), lh);
		if(this.toast != null) {
			Vector lines = wrap(this.toast, 160);
			// Centres the toast on y=104 of the 208 px screen. For 2 lines with lh 18, y is 86 and
			// the box runs from 76 to 132.
			int y = 104 - lines.size() * lh / 2;
			drawBox(g, MenuPanel.BOX_COLOUR, 16, y - 10, 192, y + lines.size() * lh + 10);
			drawLines(g, lines, 0, lines.size(), 26, y, lh);
		} // if
		// The tip is drawn only while state is 2, bottom-aligned so its last line ends at 204.
		if(GameCanvas.state == 2 && this.tip != null) {
			Vector lines = wrap(this.tip, 196);
			drawLines(g, lines, 0, lines.size(), 6, 204 - lines.size() * lh, lh);
		} // if
	} // paint(Graphics)

	// A panel of backColor -2 covers the screen over the background; others are boxes
	private void paintPanel(Graphics g, MenuPanel p, int lh) {
		boolean full = p.backColor == -2;
		// Boxes are inset 8 px on each side; full-screen panels start at 0.
		int x0 = full ? 0 : 8;
		Vector lines = new Vector();
		if(p.type == 7) {
			// Each menu item is one row: only the first wrapped line of its label is shown. The
			// width is 164 for boxes and 180 for full-screen panels.
			for(int i=0; i<p.items.size(); i++) lines.addElement(wrap(((String[]) p.items.elementAt(i))[1], 180 - 2 * x0).elementAt(0));
		} else {
			lines = wrap(p.text.toString(), 180 - 2 * x0);
		} // if
		int head = p.title == null ? 0 : 1;
		// Rows are what fits in 160 px less a title row. With lh 18, 160/18 gives 8, or 7 under a
		// title.
		int rows = Math.min(lines.size(), 160 / lh - head);
		if(p.type == 7) {
			// The focus stays in sight
			if(p.focus < p.top) p.top = p.focus;
			// Moves the window so the focused item is visible: with 7 rows, focus 9 and top 0, top
			// becomes 3.
			if(p.focus >= p.top + rows) p.top = p.focus - rows + 1;
		} else {
			// Text boxes cannot scroll past their last page: 10 lines in 7 rows keep top within
			// 0..3, and fewer lines than rows give 0.
			p.top = Math.max(0, Math.min(p.top, lines.size() - rows));
		} // if
		// Centres a box whose height is (head+rows+1)*lh+24. With lh 18, head 1 and 3 rows, y0 =
		// (208-90-24)/2 = 47, and the box spans 47 to 161.
		int y0 = full ? 0 : (208 - (head + rows + 1) * lh - 24) / 2;
		g.setClip(0, 0, 208, 208);
		if(full) GameCanvas.drawBackground(g, 0);
		else drawBox(g, p.backColor, x0, y0, 208 - x0, 208 - y0);
		// The title is drawn in colour 3 and only its first wrapped line is shown.
		if(head > 0) drawLines(g, wrap("\u001b3" + p.title, 180), 0, 1, x0 + 14, y0 + 8, lh);
		if(p.type == 7 && rows > 0) {
			g.setColor(0xC06030);
			// Highlights the focused item's row relative to top, below the title row.
			g.fillRect(x0 + 10, y0 + 8 + (head + p.focus - p.top) * lh, 188 - 2 * x0, lh);
		} // if
		drawLines(g, lines, p.top, rows, x0 + 14, y0 + 8 + head * lh, lh);

		// The soft keys: the first and the last choice of a text box
		String tags[] = new String[4];
		// Only entries 1 and 3 are set. A text box without choices shows only the first label, and
		// a menu adds the second; a text box with choices shows its first and last choice labels,
		// the ones handleKey sends.
		tags[1] = "确定";
		if(p.type == 7) tags[3] = "返回";
		else if(!p.choices.isEmpty()) {
			tags[1] = ((String[]) p.choices.elementAt(0))[1];
			tags[3] = ((String[]) p.choices.elementAt(p.choices.size() - 1))[1];
		} // if
		GameCanvas.drawSoftKeys(g, tags, 208 - y0 - lh - 12, lh + 4, x0 + 6, -1, 13015723);
		GameCanvas.drawBorder(g, x0, y0, 208 - x0, 208 - y0);

		// The open choice list is drawn as a 100 px wide box centred on the screen, above the
		// panel, with the focused choice highlighted.
		if(p.choiceFocus >= 0) {
			lines.removeAllElements();
			for(int i=0; i<p.choices.size(); i++) lines.addElement("\u001b9" + ((String[]) p.choices.elementAt(i))[1]);
			int y = 104 - lines.size() * lh / 2;
			drawBox(g, MenuPanel.BOX_COLOUR, 54, y - 10, 154, y + lines.size() * lh + 10);
			g.setColor(0xC06030);
			g.fillRect(60, y + p.choiceFocus * lh, 88, lh);
			drawLines(g, lines, 0, lines.size(), 64, y, lh);
		} // if
	} // paintPanel(Graphics, MenuPanel, int)

	private static int lineHeight() {
		return Math.max(GameCanvas.fontHeight, 16) + 2;
	} // lineHeight()

	// A filled box with the border; the edges are right and bottom, not sizes
	private static void drawBox(Graphics g, int colour, int x, int y, int right, int bottom) {
		// The screen is 208 by 208; the clip is opened to all of it before the fill.
		g.setClip(0, 0, 208, 208);
		g.setColor(colour);
		g.fillRect(x, y, right - x, bottom - y);
		GameCanvas.drawBorder(g, x, y, right, bottom);
		g.setClip(0, 0, 208, 208);
	} // drawBox(Graphics, int, int, int, int, int)

	// Splits marked-up text into lines at most width wide; each line starts with its colour
	private static Vector wrap(String text, int width) {
		Vector lines = new Vector();
		// Every line begins with an escape and a colour, so drawLines sets the colour at the start
		// of each line.
		StringBuffer line = new StringBuffer("\u001b9");
		char colour = '9';
		int x = 0;
		for(int i=0, end; i<text.length(); i = end) {
			end = tokenEnd(text, i);
			char c = text.charAt(i);
			int w = tokenWidth(text, i);
			if(c == '\u001b' && end > i + 1) colour = text.charAt(i + 1);
			// Only visible tokens can force a break, and never at x 0, so a token wider than the
			// line still goes alone on a line instead of leaving an empty one.
			if(c == '\u001a' || (w > 0 && x > 0 && x + w > width)) {
				lines.addElement(line.toString());
				line.setLength(0);
				line.append('\u001b').append(colour);
				x = 0;
				if(c == '\u001a') continue;
			} // if
			line.append(text.substring(i, end));
			x += w;
		} // for
		lines.addElement(line.toString());
		return lines;
	} // wrap(String, int)

	// Draws count lines from first, one under the other
	private static void drawLines(Graphics g, Vector lines, int first, int count, int x, int y, int lh) {
		// Stops at the end of the list even when count asks for more.
		for(int i=first; i<first + count && i<lines.size(); i++, y+=lh) {
			String line = (String) lines.elementAt(i);
			g.setClip(0, 0, 208, 208);
			for(int j=0, end, dx=x; j<line.length(); j = end) {
				end = tokenEnd(line, j);
				char c = line.charAt(j);
				int w = tokenWidth(line, j);
				if(c == '\u001b' && end > j + 1 && Character.isDigit(line.charAt(j + 1))) g.setColor(COLOURS[line.charAt(j + 1) - '0']);
				else if(c == '{' && end > j + 1) GameCanvas.drawCardIcon(g, dx, y, Integer.parseInt(line.substring(j + 2, end - 1)));
				else if(w > 0) g.drawChar(c, dx, y + 1, Graphics.TOP | Graphics.LEFT);
				dx += w;
			} // for
		} // for
	} // drawLines(Graphics, Vector, int, int, int, int, int)

	// A token is one character, \u001b or \u0018 with the character after it, or an icon {@N}
	private static int tokenEnd(String s, int i) {
		char c = s.charAt(i);
		// A lone escape at the very end of the string is a one-character token.
		if(c == '\u001b' || c == '\u0018') return Math.min(i + 2, s.length());
		// "{@" with no later '}' is an ordinary '{' character.
		if(s.startsWith("{@", i) && s.indexOf('}', i) > 0) return s.indexOf('}', i) + 1;
		return i + 1;
	} // tokenEnd(String, int)

	// Icons are 16 px wide; control characters are not drawn
	private static int tokenWidth(String s, int i) {
		char c = s.charAt(i);
		// Only a '{' that starts an icon gets 16; a plain '{' is measured by the font.
		if(c == '{' && tokenEnd(s, i) > i + 1) return 16;
		return c < ' ' ? 0 : GameCanvas.font.charWidth(c);
	} // tokenWidth(String, int)
} // ChatController

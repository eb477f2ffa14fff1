/*
 * Holds the state of one dialog: text and title for boxes, items for menus, choices and a reply
 * prefix for both, plus the focus and scroll values that handleKey changes and paintPanel reads
 * and clamps.
 */
import java.util.Vector;

/**
 * One dialog of the chat panel, as ChatController.fillDialog reads it from markup. type 6 is a
 * text box (pmg, msg) and 7 a menu. ChatController draws it and gives it keys.
 */
public final class MenuPanel {
	public static final int BOX_COLOUR = 0x204A70;

	public int type;
	public int backColor = BOX_COLOUR; // -2 covers the screen over the background instead
	/**
	 * For menus paintPanel moves it to keep the focus visible; for text boxes handleKey scrolls it
	 * and paintPanel clamps it.
	 */
	public int top; // first line shown
	public int focus; // the menu item with the focus
	public int choiceFocus = -1; // the focused choice while the menu's choice list is open, else -1
	public String prefix = ""; // goes before all that the dialog sends
	public String title;
	public StringBuffer text = new StringBuffer();
	/**
	 * fillDialog replaces the list whole on each fill; the title pair is not kept in it.
	 */
	public Vector items = new Vector(); // menu items: String[2] id, label
	public Vector choices = new Vector(); // String[2] value, label

	public MenuPanel(int type) {
		this.type = type;
	} // MenuPanel(int)
} // MenuPanel

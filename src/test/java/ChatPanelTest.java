/*
 * Checks ChatController through Phone with no network. Phone.line feeds a server line, Phone.key
 * presses a key, Phone.sent collects queued replies joined by commas, and Phone.shown gives the
 * top dialog as title|text|value=label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

// The chat panel's markup: prefixes, choices and keys of text boxes, menus, toasts and the input box
public class ChatPanelTest {

	@BeforeClass
	public static void start() {
		Phone.startOffline();
	}

	@Test
	public void aTextBoxSendsItsPrefixAndTheFirstOrLastChoice() {
		// The options (i) and (g:X) are dropped and the stray ')' is skipped. FIRE then sends "ask
		// 1", SOFT_LEFT "ask 1" and SOFT_RIGHT "ask 0"; the box without choices closes on FIRE,
		// sending nothing.
		Phone.line("<pmg(i)(g:X)(c:[1]是|[0]否)(x:ask ))>标题\u001d正文{@3}\u001a\u001b3彩色");
		assertEquals("标题|正文{@3}\u001a\u001b3彩色|1=是|0=否", Phone.shown());
		Phone.key(Phone.FIRE);
		Phone.line("<pmg(c:[1]是|[0]否)(x:ask )>问");
		Phone.key(Phone.SOFT_LEFT);
		Phone.line("<pmg(c:[1]是|[0]否)(x:ask )>问");
		Phone.key(Phone.SOFT_RIGHT);
		Phone.line("<msg>没有选择");
		Phone.key(Phone.FIRE);
		assertEquals("ask 1,ask 1,ask 0", Phone.sent());
		assertTrue(GameCanvas.chatArea.dialogs.isEmpty());
	}

	@Test
	public void aMenuSendsTheItemOrOneOfItsChoicesAndBacksOutSendingNothing() {
		Phone.line("<menu(x:go )>菜单|[a]甲|[b]乙|[c]丙");
		// UP at the top stays on a and three DOWNs stop at c, so FIRE sends "go c".
		Phone.key(Phone.UP);
		for (int i = 0; i < 3; i++) Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.line("<menu(x:go )(c:[1]一|[2]二)>菜单|[a]甲|[b]乙");
		// DOWN to b, FIRE opens the choice list, SOFT_RIGHT closes it, FIRE opens it again at
		// choice 0, and DOWN and FIRE send "go b2".
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.line("<menu>菜单|[a]甲");
		// Backing out of a menu closes it and sends nothing.
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("go c,go b2", Phone.sent());
		assertTrue(GameCanvas.chatArea.dialogs.isEmpty());
	}

	@Test
	public void moreMarkupGoesOnANewLineAndKeepsThePrefixAndChoices() {
		MenuPanel p = GameCanvas.chatArea.parseMenu("<msg(x:p)(c:[1]一)>甲", false);
		GameCanvas.chatArea.fillDialog(p, "<msg>乙");
		assertEquals("甲\u001a乙", p.text.toString());
		assertEquals("p", p.prefix);
		assertEquals(1, p.choices.size());
	}

	@Test
	public void theInputBoxSendsItsPrefixWithTheTextEvenEmpty() {
		Phone.line("<input(@)(8)(x:say )>说点什么");
		TextBox box = (TextBox) GameCanvas.currentDisplayable;
		assertEquals("说点什么", box.getTitle());
		assertEquals(8, box.getMaxSize());
		// commandAction ignores its Command, so null is enough here.
		GameCanvas.chatArea.commandAction(null, box);
		assertEquals("say ", Phone.sent());
		assertTrue(GameCanvas.currentDisplayable == GameCanvas.instance);
	}

	@Test
	public void aToastTakesTheNextKeyAndTheMainMenuFromTheRoomGoesBackToIt() {
		Phone.line("<s>room");
		Phone.line("<s>main");
		Phone.line("<smg>提示");
		// The first key only closes the toast, and the second reaches the main menu, where the
		// test expects "newact".
		Phone.key('3');
		assertEquals("", Phone.sent());
		Phone.key('3');
		assertEquals("newact", Phone.sent());
		GameCanvas.state = 0;
		assertEquals(10, GameCanvas.chatArea.roomState);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("back2room", Phone.sent());
		assertEquals(1, GameCanvas.chatArea.roomState);
		GameCanvas.state = 0;
	}
}

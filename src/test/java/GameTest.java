/*
 * Drives LandlordGame through Phone. Game lines start "<*>" followed by a digit or word that picks
 * what the line sets. Key '1' plays the marked cards, '3' marks a hint and '7' passes. Each test
 * starts from the three seats set up in sitDown. Replies and the game's statusText show whether a
 * play is accepted and how the score and next round behave.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The card game as the server's lines and the player's keys drive it; the player sits in seat 2
public class GameTest {

	@BeforeClass
	public static void start() {
		Phone.startOffline();
	}

	@Before
	public void sitDown() {
		// In one batch: the chat panel starts the game and leaves the rest to it
		for (String line : new String[] {"<s>ddz/ddz.g 2", "<*>12我,02", "<*>11甲,01", "<*>13乙,03"}) GameCanvas.messages.addElement(line);
		// Three frames answer each seat line with "D".
		Phone.frames(3);
		assertEquals("D,D,D", Phone.sent());
	}

	static LandlordGame game() {
		return LandlordGame.instance;
	}

	static String marked() {
		String s = "";
		// Collects the hand's cards whose selected flag is nonzero, in hand order.
		for (int i = 0; i < game().selected.length; i++) if (game().selected[i] != 0) s += game().cards.charAt(i);
		return s;
	}

	@Test
	public void aRoundFromTheBidToItsEndAndAgain() {
		Phone.line("<*>2CDGHKOSW[_cgkopst");
		Phone.line("<*>3AEL");
		Phone.line("<*>429");
		// Key '2' bids 2, which goes out as "32".
		Phone.key('2');
		assertEquals("32", Phone.sent());
		Phone.line("<*>522");
		assertEquals("ACDEGHKLOSW[_cgkopst", game().cards);
		Phone.line("<*>82");
		Phone.key(Phone.FIRE);
		Phone.key('1');
		assertEquals("5t", Phone.sent());
		Phone.line("<*>6r");
		Phone.line("<*>7");
		Phone.key('3');
		assertEquals("k", marked());
		Phone.key('1');
		assertEquals("5k", Phone.sent());
		Phone.line("<*>6");
		Phone.line("<*>7d");
		// Passing sends "5" with no cards.
		Phone.key('7');
		assertEquals("5", Phone.sent());
		Phone.line("<*>6");
		Phone.line("<*>7abc");
		Phone.line("<*>score 农民胜利！");
		Phone.line("<*>91,ACDEGHLOSW[_gops,G,2");
		Phone.waitFor(() -> !GameCanvas.chatArea.dialogs.isEmpty());
		assertEquals("null|农民胜利！|91=再来|92=离开", Phone.shown());
		Phone.key(Phone.FIRE);
		assertEquals("91", Phone.sent());
		// Again: a bare table, with no play keys before the bid turn, after a round the player
		// lost and after one the player won
		assertArrayEquals(new String[3], new String[] {game().cards, game().rightPlay, game().leftPlay});
		Phone.line("<*>2G");
		// Before the bid turn comes, the play keys send nothing.
		Phone.key('7');
		assertEquals("", Phone.sent());
		Phone.line("<*>82");
		Phone.key(Phone.FIRE);
		Phone.key('1');
		assertEquals("6G", Phone.sent());
		Phone.line("<*>92H,,I,1");
		Phone.waitFor(() -> !GameCanvas.chatArea.dialogs.isEmpty());
		Phone.key(Phone.FIRE);
		assertEquals("91", Phone.sent());
		assertNull(game().playedCards);
	}

	@Test
	public void bidKeysOnlyAboveTheCurrentBid() {
		Phone.line("<*>2CDGHKOSW[_cgkopst");
		Phone.line("<*>419");
		Phone.line("<*>422");
		Phone.key('1');
		Phone.key('2');
		assertEquals("", Phone.sent());
		Phone.key('3');
		assertEquals("33", Phone.sent());
		Phone.line("<*>419");
		Phone.line("<*>420");
		Phone.key('0');
		assertEquals("30", Phone.sent());
	}

	@Test
	public void nobodyBiddingAsksAgainOrLeave() {
		Phone.line("<*>49");
		assertEquals("null|没有人叫分。\u001a是否继续游戏？|91=再来|92=离开", Phone.shown());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("92", Phone.sent());
		assertTrue(GameCanvas.activeScreen == null);
	}

	// Marks cards of the hand and plays them against the last play of the seat before the
	// player's, or leads when last is null: what the game says, or what it sends
	static String play(String hand, String last, String cards) {
		Phone.line("<*>2" + hand);
		Phone.line(last == null ? "<*>82" : "<*>7" + last);
		// Marks each card at its index in the hand, bypassing the hint and the cursor.
		for (char c : cards.toCharArray()) game().selected[game().cards.indexOf(c)] = 1;
		Phone.key('1');
		return game().statusText != null ? game().statusText : Phone.sent();
	}

	@Test
	public void patternsAndWhatBeatsWhat() {
		// singles and pairs
		assertEquals("5o", play("Go", "v", "o"));
		assertEquals("牌面太小", play("Go", "G", "o"));
		assertEquals("5GH", play("GHo", "uv", "GH"));
		assertEquals("牌形不对", play("GHo", "uv", "Go"));
		// straights: five and more in a row, no 2s
		assertEquals("5cgkos", play("Gcgkos", null, "cgkos"));
		assertEquals("5_cgko", play("G_cgko", "cgkos", "_cgko"));
		assertEquals("牌形不对", play("CGKOSs", null, "CGKOS"));
		// pair chains: three pairs and more
		assertEquals("5klopst", play("Gklopst", null, "klopst"));
		assertEquals("牌形不对", play("Gopst", null, "opst"));
		// triples with kickers, planes
		assertEquals("5kopq", play("Gkopq", "ostu", "kopq"));
		assertEquals("牌形不对", play("Gklopq", "ostu", "klopq"));
		assertEquals("5opqstu", play("Gopqstu", null, "opqstu"));
		assertEquals("5GKopqstu", play("GKcopqstu", null, "GKopqstu"));
		assertEquals("5GKstuv", play("GKcstuv", null, "GKstuv"));
		// bombs and the rocket; a bomb played by any seat doubles the score, a refused one not
		game().score = 1;
		assertEquals("5stuv", play("Gstuv", "GH", "stuv"));
		assertEquals("牌面太小", play("Gstuv", "CDEF", "stuv"));
		Phone.key('1');
		assertEquals(4, game().score);
		assertEquals("5AB", play("ABG", "CDEF", "AB"));
	}

	@Test
	public void theHintPicksTheWeakestPlayThatBeatsThenStrongerOrPasses() {
		Phone.line("<*>2Gkopq");
		Phone.line("<*>7v");
		// Repeated hints walk from the weakest beating card to stronger ones; '7' passes and
		// clears the marks.
		Phone.key('3');
		assertEquals("o", marked());
		Phone.key('3');
		assertEquals("k", marked());
		Phone.key('7');
		Phone.line("<*>7uv");
		Phone.key('3');
		assertEquals("op", marked());
		Phone.key('7');
		assertEquals("5,5", Phone.sent());
		Phone.line("<*>7A");
		Phone.key('3');
		assertEquals("5", Phone.sent());
		// a single joker: the small one, then the big one, then both
		Phone.line("<*>2ABGKo");
		Phone.line("<*>7C");
		for (String jokers : new String[] {"B", "A", "AB"}) {
			Phone.key('3');
			assertEquals(jokers, marked());
		}
	}

	@Test
	public void theGameMenuLeavesForTheRoomWithTheLobbyUnderIt() {
		Phone.key(Phone.SOFT_LEFT);
		// SOFT_LEFT opens the game menu over the table.
		assertEquals("游戏菜单||\u001b92=离开|\u001b<imshow=私聊信息", Phone.shown());
		Phone.key(Phone.FIRE);
		assertEquals("92", Phone.sent());
		Phone.line("<s>room");
		Phone.line("<menu(g:X)>游戏大厅|[_sit 1]1号桌|[\u001b<s>main]返回酒吧");
		// SOFT_RIGHT backs out of the lobby menu to the MainMenu beneath it; a second press asks
		// for confirmation before quitting.
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(GameCanvas.activeScreen instanceof MainMenu);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("null|您确定要退出游戏？|\u001b<quitgame=确定|=取消", Phone.shown());
		Phone.key(Phone.SOFT_RIGHT);
	}
}

/*
 * Drives the MIDlet offline, feeding it server lines through Phone.line, across the
 * private-message list, a thread's view and reply, deletion and unread counts. The tests share one
 * MIDlet and run in name order; a new MessageBoard shows what the store kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Private messages: one MessageRecord a thread in the RecordStore "im"
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest {

	@BeforeClass
	public static void start() {
		Phone.startOffline();
	}

	static String message(int id, int thread, String nick, String text) {
		return "<imold(im:" + id + "\u001d" + thread + "\u001d" + nick + "\u001d城)>" + text;
	}

	/**
	 * pick(0) takes the highlighted entry; pick(n) first moves n entries down.
	 */
	static void pick(int downs) {
		for (int i = 0; i < downs; i++) Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
	}

	@Test
	public void a_receiveListLookReplyDeleteOneDeleteAllAndKeep() throws Exception {
		Phone.line(message(101, 42, "小红", "你好"));
		Phone.line(message(102, 42, "小红", "在吗"));
		Phone.line(message(201, 77, "老王", "明天见"));
		Phone.line("<imshow");
		// Threads come after a friend entry, each with its count, here (2) and (1), so pick(1)
		// opens thread 42.
		assertTrue(Phone.shown().contains("| friend={@67}我的好友|42={@65} 小红[城](2)\u0018z|77={@65} 老王[城](1)\u0018z|"));
		assertEquals(-2, Phone.top().backColor);
		pick(1);
		pick(0); // 查看消息
		assertEquals("你好\u001a在吗\u001a", Phone.top().text.toString());
		Phone.key(Phone.FIRE); // 回复
		TextBox box = (TextBox) GameCanvas.currentDisplayable;
		box.setString("好的");
		// Called with a null command; the test expects the reply to be sent and the canvas to be
		// shown again.
		GameCanvas.chatArea.commandAction(null, box);
		Phone.frames(2);
		assertEquals("\u0016xxim 42 say 好的", Phone.sent());
		assertTrue(GameCanvas.currentDisplayable == GameCanvas.instance);
		assertTrue(Phone.top().text.toString().endsWith("在吗\u001a你回复道：好的"));
		Phone.key(Phone.SOFT_RIGHT); // 返回
		// The reply counts as a third entry and turns thread 42's icon from {@65} to {@66}.
		assertTrue(Phone.shown().contains("|42={@66} 小红[城](3)\u0018z|77={@65} 老王[城](1)\u0018z|"));
		pick(1);
		pick(5); // 选择删除
		pick(0);
		pick(0); // 删除
		assertTrue(Phone.shown().startsWith("要删除哪些？||77={@65} 老王[城](1)\u0018z|"));
		assertEquals(1, new MessageBoard().messages.size());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.line("<imshow");
		pick(1);
		pick(4); // 全部删除
		assertTrue(Phone.shown().contains("你确实要删除\u001b1全部\u001b9的信息吗？|1=确定|0=取消"));
		Phone.key(Phone.FIRE);
		assertEquals("null|您已经删除了全部的消息。", Phone.shown());
		Phone.key(Phone.FIRE);
		assertEquals(0, new MessageBoard().messages.size());
		Phone.line("<imshow");
		assertTrue(GameCanvas.chatArea.dialogs.isEmpty());
		assertEquals(-1000, GameCanvas.chatArea.handleKey(49)); // the toast takes the next key
	}

	@Test
	public void b_duplicateIdsCountOnceAndReadingClearsTheUnreadCount() throws Exception {
		MessageBoard board = new MessageBoard();
		// Ids 1, 1 and 2 go to thread 5 and id 3 to thread 6. The repeated id adds nothing, which
		// gives 2 entries and a board total of 3 unread.
		board.handleCommand(message(1, 5, "甲", "一"));
		board.handleCommand(message(1, 5, "甲", "一"));
		board.handleCommand(message(2, 5, "甲", "二"));
		board.handleCommand(message(3, 6, "乙", "三"));
		MessageRecord five = (MessageRecord) board.messages.elementAt(0);
		assertEquals(2, five.entries.size());
		assertEquals(2, five.unread);
		assertEquals(3, board.unreadCount);
		board.handleCommand("<imAcc 5 look");
		assertEquals(0, five.unread);
		assertEquals(1, board.unreadCount);
		MessageBoard again = new MessageBoard();
		// A new board reads the kept records: maxId is the largest id, 3, and only thread 6 stays
		// unread.
		assertEquals(3, again.maxId);
		for (Object r : again.messages) assertEquals(((MessageRecord) r).threadId.equals("6") ? 1 : 0, ((MessageRecord) r).unread);
	}

	@Test
	public void c_theFriendListIsAskedForOutsideAGameOnly() {
		GameCanvas.chatArea.dialogs.removeAllElements();
		// This line, with no id before friend, asks the server for cache flist outside a game;
		// with roomState 2 it counts as in a game and gets a refusal instead.
		Phone.line("<imAcc  friend");
		assertEquals("cache flist", Phone.sent());
		GameCanvas.chatArea.roomState = 2;
		Phone.line("<imAcc  friend");
		assertEquals("null|你在游戏中，暂时不能使用这个功能", Phone.shown());
	}

	@Test
	public void d_aNewMessageShowsInTheOpenListAndOpensNothingOnceTheListIsLeft() {
		GameCanvas.chatArea.dialogs.removeAllElements();
		// A message adds to the list only while the list is open; otherwise it is kept and opens
		// nothing, so thread 9 ends with (4).
		Phone.line(message(301, 5, "甲", "一"));
		Phone.line("<imshow");
		Phone.line(message(302, 9, "丙", "二"));
		assertTrue(Phone.shown().contains("|5={@65} 甲[城](1)\u0018z|9={@65} 丙[城](1)\u0018z"));
		Phone.key(Phone.SOFT_RIGHT); // 返回
		Phone.line(message(303, 9, "丙", "三"));
		assertTrue(GameCanvas.chatArea.dialogs.isEmpty());
		Phone.line("<imshow");
		pick(1);
		pick(1); // 交友信息
		Phone.line(message(304, 9, "丙", "四"));
		assertTrue(GameCanvas.chatArea.dialogs.isEmpty());
		Phone.line("<imshow");
		pick(1);
		pick(5); // 选择删除
		Phone.key(Phone.SOFT_RIGHT);
		Phone.line(message(305, 9, "丙", "五"));
		assertTrue(GameCanvas.chatArea.dialogs.isEmpty());
		Phone.line("<imshow");
		assertTrue(Phone.shown().contains("|5={@65} 甲[城](1)\u0018z|9={@65} 丙[城](4)\u0018z"));
	}
}

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the game's server, which can't be had: a plain Java SE program on 127.0.0.1 that
 * lets every part of the phone program run. It logs each line it gets, makes accounts, answers the
 * main menu's pages, seats the player at a table with two robot players and runs the card game,
 * and sends each line typed on its standard input to every client ("\\u001d" and the like are
 * read as the character they name).
 *
 * Start: java stubs/StandInServer.java [port]   (the port of list.dat's newproxy: 9019)
 */
public class StandInServer {
	static final List<Client> clients = Collections.synchronizedList(new ArrayList<Client>());
	static final Random random = new Random();
	static int accounts;

	public static void main(String[] args) throws Exception {
		final ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 9019, 10, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
		new Thread() {
			public void run() {
				try {
					while (true) new Client(server.accept()).start();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = console.readLine()) != null; ) {
			synchronized (clients) {
				for (Client c : clients) c.send(unescape(line));
			}
		}
	}

	// Control characters show as \\uXXXX in the log, and can be typed so on the console
	static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) b.append(c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.toString();
	}

	static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (s.startsWith("\\u", i) && i + 6 <= s.length()) {
				b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else b.append(s.charAt(i));
		}
		return b.toString();
	}

	// A card's strength: 0 the big joker, 1 the small one, 2 the 2s ... 14 the 3s
	static int rank(char card) {
		return card <= 'B' ? card - 'A' : (card - 'C') / 4 + 2;
	}

	static String sorted(String cards) {
		char[] c = cards.toCharArray();
		java.util.Arrays.sort(c);
		return new String(c);
	}

	static final class Client extends Thread {
		final Socket socket;
		final OutputStream out;
		String account = "游客";
		final List<String> friends = new ArrayList<String>();
		// The table: seats 1..3, the player's seat, hands, bids and the trick
		int seat;
		String phase = "none";
		String[] hands = new String[4];
		String bottom;
		int bidder, bidCount, bid, lord;
		int turn, lastSeat;
		String lastPlay;

		Client(Socket socket) throws Exception {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(String line) {
			try {
				System.out.println("-> " + escape(line));
				out.write((line + "\n").getBytes("UTF-8"));
				out.flush();
			} catch (Exception ex) {
				System.out.println("send failed: " + ex);
			}
		}

		public void run() {
			clients.add(this);
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				for (String line; (line = in.readLine()) != null; ) {
					System.out.println("<- " + escape(line));
					handle(line);
				}
			} catch (Exception ex) {
				System.out.println("connection ended: " + ex);
			}
			clients.remove(this);
		}

		void page(String key, String page, boolean keep) {
			if (keep) send("<set(" + key + ")>" + page);
			send(page);
		}

		void room() {
			phase = "none";
			send("<s>room");
			send("<menu(g:X)>游戏大厅|[_sit 1]1号桌|[_sit 2]2号桌|[_sit 3]3号桌|[\u001b<s>main]返回酒吧");
		}

		void handle(String line) throws Exception {
			if (line.equals("new")) {
				synchronized (StandInServer.class) {
					account = "player" + (++accounts);
				}
				send("<set(usr)>" + account);
				send("<set(pwd)>" + (100000 + random.nextInt(900000)));
				send("<s>main");
			} else if (line.endsWith("\u001eqp") && line.indexOf('\u001f') > 0) {
				account = line.substring(0, line.indexOf('\u001f'));
				send("<s>main");
			} else if (line.equals("cache room") || line.equals("back2room")) {
				room();
			} else if (line.equals("cache set")) {
				page("set", "<pmg(g:X)>情趣道具\u001d{@12}道具商店正在进货，请稍后再来。", true);
			} else if (line.equals("cache fnd")) {
				page("fnd", "<menu(g:X)>交友中心|[\u001b<imshow]{@75}私聊信息|[\u001cflist]{@67}我的好友", true);
			} else if (line.equals("cache top")) {
				page("top", "<pmg(g:X)>游戏排行\u001d1. 地主王 9860分\u001a2. 农民甲 7720分\u001a3. 农民乙 6530分", true);
			} else if (line.equals("cache flist")) {
				send("<pmg(g:X)>我的好友\u001d" + (friends.isEmpty() ? "您还没有好友。" : "好友：" + String.join("，", friends)));
			} else if (line.startsWith("cache ")) {
				send("<pmg(g:X)>" + line.substring(6) + "\u001d暂无内容。");
			} else if (line.equals("newact")) {
				send("<pmg(g:X)>更多精彩\u001d更多游戏即将推出，敬请期待。");
			} else if (line.equals("grkj")) {
				send("<pmg(g:X)>个人空间\u001d账号：" + account + "\u001a好友：" + friends.size() + "人");
			} else if (line.equals("jb")) {
				send("<pmg(g:X)>换取金币\u001d积分换取金币暂未开放。");
			} else if (line.equals("new1")) {
				send("<pmg(g:X)>酒吧活动\u001d本周活动：连胜三局送金币。");
			} else if (line.startsWith("\u0016xximAcc ")) {
				String[] f = line.substring(9).split(" ");
				if (f[1].equals("fnd")) {
					if (!friends.contains(f[0])) friends.add(f[0]);
					send("<pmg(g:X)>已将" + f[0] + "加为好友。");
				} else if (f[1].equals("info")) {
					send("<pmg(g:X)>交友信息\u001d用户" + f[0] + "：暂无资料。");
				} else {
					send("<pmg(g:X)>交友相册\u001d用户" + f[0] + "还没有上传照片。");
				}
			} else if (line.startsWith("sit ")) {
				seat = Integer.parseInt(line.substring(4).trim());
				send("<s>ddz/ddz.g " + seat);
				sitDown();
			} else if (line.equals("D") && phase.equals("seated")) {
				deal();
			} else if (line.length() == 2 && line.charAt(0) == '3' && phase.equals("bid") && bidder == seat) {
				bid(line.charAt(1) - '0');
			} else if ((line.startsWith("5") || line.startsWith("6")) && phase.equals("play") && turn == seat) {
				play(line.substring(1));
			} else if (line.equals("91") && phase.equals("over")) {
				sitDown();
			} else if (line.equals("92")) {
				room();
			}
		}

		void sitDown() {
			phase = "seated";
			// The player's own seat first: the game draws the others beside it
			for (int i = 0, s = seat; i < 3; i++, s = s % 3 + 1) send("<*>1" + s + (s == seat ? account : "机器人" + s) + ",0" + s);
		}

		void deal() throws Exception {
			for (int s = 1; s <= 3; s++) send("<*>D" + s);
			Thread.sleep(1000);
			List<Character> deck = new ArrayList<Character>();
			for (char c = 'A'; c <= 'v'; c++) deck.add(c);
			Collections.shuffle(deck, random);
			StringBuilder all = new StringBuilder();
			for (char c : deck) all.append(c);
			for (int s = 1; s <= 3; s++) hands[s] = sorted(all.substring(17 * (s - 1), 17 * s));
			bottom = all.substring(51);
			send("<*>2" + hands[seat]);
			send("<*>3" + bottom);
			phase = "bid";
			bidder = 1 + random.nextInt(3);
			bidCount = 0;
			bid = 0;
			send("<*>4" + bidder + "9");
			robots();
		}

		void bid(int value) throws Exception {
			bidCount++;
			if (value > bid) {
				bid = value;
				lord = bidder;
			}
			if (bid == 3 || bidCount == 3) {
				if (bid == 0) {
					phase = "over";
					send("<*>49");
					return;
				}
				hands[lord] = sorted(hands[lord] + bottom);
				send("<*>5" + lord + bid);
				send("<*>8" + lord);
				phase = "play";
				turn = lord;
				lastSeat = lord;
				lastPlay = null;
			} else {
				bidder = bidder % 3 + 1;
				send("<*>4" + bidder + value);
			}
			robots();
		}

		// Robots bid nothing; they lead their weakest single and beat a single with the weakest
		// single that does, else pass
		void robots() throws Exception {
			if (phase.equals("bid") && bidder != seat) {
				Thread.sleep(300);
				bid(0);
				return;
			}
			if (!phase.equals("play") || turn == seat) return;
			Thread.sleep(500);
			String hand = hands[turn];
			String cards = "";
			if (lastPlay == null) {
				cards = hand.substring(hand.length() - 1);
			} else if (lastPlay.length() == 1) {
				for (int i = hand.length() - 1; i >= 0 && cards.isEmpty(); i--)
					if (rank(hand.charAt(i)) < rank(lastPlay.charAt(0))) cards = hand.substring(i, i + 1);
			}
			play(cards);
		}

		void play(String cards) throws Exception {
			for (char c : cards.toCharArray()) {
				int i = hands[turn].indexOf(c);
				if (i >= 0) hands[turn] = hands[turn].substring(0, i) + hands[turn].substring(i + 1);
			}
			if (turn != seat) send("<*>" + ((turn - seat + 3) % 3 == 1 ? "6" : "7") + cards);
			if (!cards.isEmpty()) {
				lastPlay = cards;
				lastSeat = turn;
			}
			if (hands[turn].isEmpty()) {
				phase = "over";
				boolean lordWon = turn == lord, playerWon = (lord == seat) == lordWon;
				send("<*>score " + (lordWon ? "地主" : "农民") + "胜利！\u001a" + (playerWon ? "你赢了" : "你输了") + bid * 2 + "分。");
				send("<*>9" + turn + hands[1] + "," + hands[2] + "," + hands[3] + "," + bid);
				return;
			}
			turn = turn % 3 + 1;
			if (turn == lastSeat) {
				lastPlay = null;
				send("<*>8" + turn);
			}
			robots();
		}
	}
}

/*
 * Runs the connection in two threads that share GameCanvas statics. The reader tries hosts in
 * order, then starts a writer that drains pendingMessages one line at a time. It then splits
 * incoming text on '\n' into GameCanvas.messages. Both threads stop once GameCanvas.worker no
 * longer points at this worker. Either thread's failure goes to fail(), which only the current
 * worker can act on.
 */
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The line to the game server. Connects to each of GameCanvas.proxyHosts in turn, writes every
 * pending message as a UTF-8 line and hands every line read to GameCanvas.messages, while
 * GameCanvas.worker is this thread.
 */
public final class NetWorker extends Thread {
	private StreamConnection connection;

	public final void run() {
		try {
			// The loop ends once a host answers. An exception on the last host is rethrown to the
			// outer catch, which ends in fail().
			for(int i=0; this.connection == null; i++) {
				try {
					this.connection = (StreamConnection) Connector.open("socket://" + GameCanvas.proxyHosts[i]);
				} catch(Exception ex) {
					// The next host, until none is left
					if(i + 1 >= GameCanvas.proxyHosts.length) throw ex;
				} // try
			} // for
			final OutputStream out = this.connection.openOutputStream();
			// Writes from a thread of its own, so messages go out while a read waits
			new Thread() {
				public void run() {
					try {
						// The writer stops when the worker is replaced or cleared, as fail() does.
						while(GameCanvas.worker == NetWorker.this) {
							if(GameCanvas.pendingMessages.isEmpty()) {
								Thread.sleep(50);
								continue;
							} // if
							out.write((GameCanvas.pendingMessages.elementAt(0) + "\n").getBytes("UTF-8"));
							out.flush();
							// A message leaves the queue only after its write and flush succeed;
							// if they fail, fail() clears the whole queue.
							GameCanvas.pendingMessages.removeElementAt(0);
							GameCanvas.sendCount++;
						} // while
					} catch(Exception ex) {
						NetWorker.this.fail();
					} // try
				} // run()
			}.start();

			Reader in = new InputStreamReader(this.connection.openInputStream(), "UTF-8");
			char buffer[] = new char[512];
			// Reading stops at end of stream, when read returns -1, or once this worker is
			// replaced; either way it ends in fail().
			for(int read; (read = in.read(buffer)) > 0 && GameCanvas.worker == this; ) {
				// A partial line waits in pendingText for the rest
				GameCanvas.pendingText += new String(buffer, 0, read);
				for(int end; (end = GameCanvas.pendingText.indexOf('\n')) >= 0; ) {
					// Set to 0 for every complete line received.
					GameCanvas.state = 0;
					GameCanvas.messages.addElement(GameCanvas.pendingText.substring(0, end));
					GameCanvas.pendingText = GameCanvas.pendingText.substring(end + 1);
				} // for
			} // for
		} catch(Exception ex) {
			ex.printStackTrace();
		} // try
		this.fail();
	} // run()

	// No host answered or the line broke: what waits is dropped and the player told
	private synchronized void fail() {
		// Both threads may call fail(). It is synchronized and checks the worker, so only the
		// first call clears the queue, sets state -1 and adds the dialog; later calls return.
		if(GameCanvas.worker != this) return;
		GameCanvas.pendingMessages.removeAllElements();
		GameCanvas.state = -1;
		GameCanvas.messages.addElement("<pmg> 无法建立网络连接");
		GameCanvas.worker = null;
		try {
			if(this.connection != null) this.connection.close();
		} catch(Exception ex) {}
	} // fail()
} // NetWorker

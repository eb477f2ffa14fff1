/*
 * Turns one thread to bytes and back with Data streams: three UTF strings, then the entry count,
 * then three UTF strings per entry, read back in the same order. unread, maxId and minId are not
 * written; deserialize derives them again from the entries. recordId and saved record where the
 * bytes are stored.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One private-message thread, one record in the RecordStore "im". entries holds String[3]: the
 * message id, the text, and "1" unread or "0" read.
 */
public final class MessageRecord {
	public String threadId;
	public String nickname;
	public String extra;
	public Vector entries;
	public int unread; // entries still unread
	public long maxId; // the largest message id
	public long minId; // the smallest message id
	public int recordId;
	public boolean saved; // in the store under recordId

	public final byte[] serialize() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(this.threadId);
		out.writeUTF(this.nickname);
		out.writeUTF(this.extra);
		out.writeInt(this.entries.size());
		for(int i=0; i<this.entries.size(); i++) {
			String entry[] = (String[]) this.entries.elementAt(i);
			for(int j=0; j<3; j++) out.writeUTF(entry[j]);
		} // for
		// Closing flushes the data stream into bytes before the array is taken.
		out.close();
		return bytes.toByteArray();
	} // serialize()

	public final void deserialize(byte data[], int recordId) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		this.threadId = in.readUTF();
		this.nickname = in.readUTF();
		this.extra = in.readUTF();
		this.entries = new Vector();
		this.unread = 0;
		// A count of zero or less leaves entries empty, and maxId and minId keep their old values.
		for(int i=in.readInt(); i>0; i--) {
			String entry[] = {in.readUTF(), in.readUTF(), in.readUTF()};
			// Every id must parse as a long, or a NumberFormatException ends the read.
			long messageId = Long.parseLong(entry[0]);
			// The first entry sets both bounds, so no sentinel is needed: ids 5, 3 and 9 give
			// maxId 9 and minId 3.
			if(this.entries.isEmpty() || messageId > this.maxId) this.maxId = messageId;
			if(this.entries.isEmpty() || messageId < this.minId) this.minId = messageId;
			if("1".equals(entry[2])) this.unread++;
			this.entries.addElement(entry);
		} // for
		this.recordId = recordId;
		this.saved = true;
	} // deserialize(byte[], int)
} // MessageRecord
